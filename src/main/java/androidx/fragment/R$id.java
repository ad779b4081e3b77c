/*
 * Holds integer identifiers for view tags; the private constructor stops instances being created.
 */
package androidx.fragment;

public final class R$id {
  private R$id() {}

  public static int fragment_container_view_tag = 2131230813;
  public static int special_effects_controller_view_tag = 2131230870;
  public static int visible_removing_fragment_view_tag = 2131230914;
}
