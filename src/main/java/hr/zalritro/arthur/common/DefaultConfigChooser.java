/*
 * Exact 8-8-8-8 color, depth of at least 16, no stencil minimum.
 */
package hr.zalritro.arthur.common;

final class DefaultConfigChooser extends ComponentSizeChooser {
  public DefaultConfigChooser() {
    super(0);
  }
}
