/*
 * Runnable that calls a on its owner with a value computed from it.
 */
package com.crashlytics.android;

final class E
  implements Runnable
{
  private v a;

  E(v owner)
  {
    a = owner;
  }

  @Override
  public final void run()
  {
    a.a(v.access$4300(a, f.a));
  }
}
