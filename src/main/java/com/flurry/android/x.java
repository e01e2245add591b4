/*
 * When the URL is non-null, run passes it with owner fields d and b to q.a and sends a new j to
 * owner.c; otherwise it logs and reports an error that names owner.a.
 */
package com.flurry.android;

final class x
  implements Runnable
{
  private aj owner;
  private String marketUrl;
  
  x(aj owner, String marketUrl)
  {
    this.owner = owner;
    this.marketUrl = marketUrl;
  }
  
  @Override
  public final void run()
  {
    if (this.marketUrl != null)
    {
      q.a(this.owner.d, this.owner.b, this.marketUrl);
      this.owner.c.a(new j((byte)8, this.owner.d.i()));
      return;
    }
    String str = "Unable to launch in app market: " + this.owner.a;
    ah.d(q.a, str);
    this.owner.d.e(str);
  }
}
