package com.flurry.android;

final class x
  implements Runnable
{
  private aj b;
  private String a;
  
  x(aj owner, String marketUrl)
  {
    this.b = owner;
    this.a = marketUrl;
  }
  
  @Override
  public final void run()
  {
    if (this.a != null)
    {
      q.a(this.b.d, this.b.b, this.a);
      this.b.c.a(new j((byte)8, this.b.d.i()));
      return;
    }
    String str = "Unable to launch in app market: " + this.b.a;
    ah.d(q.a, str);
    this.b.d.e(str);
  }
}
