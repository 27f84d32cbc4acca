/*
 * Integer ids that data binding uses for bindable properties.
 */
package tw.renlanex.agent;

public class BR {
  public static final int _all = 0;

  public static final int progress = 1;

  public static final int title = 2;
}
