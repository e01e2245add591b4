package com.telvinix.AlabamaSmithPompeiiHD;

// The values of the market's in-app billing protocol.
public class MarketConstants
{
    public enum ResponseCode
    {
        RESULT_OK
    }

    public enum PurchaseState
    {
        /**
         * Declaration order is the protocol number (PURCHASED 0, CANCELED 1, REFUNDED 2), so
         * reordering breaks valueOf.
         */
        PURCHASED, CANCELED, REFUNDED;

        /** The state of a protocol number, null for a number the protocol lacks. */
        public static PurchaseState valueOf(int index)
        {
            PurchaseState[] values = values();
            return index >= 0 && index < values.length ? values[index] : null;
        }
    }
}
