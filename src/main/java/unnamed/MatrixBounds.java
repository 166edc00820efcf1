/*
 * Grows an axis-aligned box to cover points mapped through a 4x4 matrix of 16 doubles; bounds are
 * ordered min x, max x, min y, max y.
 */
package unnamed;

public final class MatrixBounds
{
  public final double[] bounds;
  public final double[] matrix;
  public final boolean perspective;

  public MatrixBounds(boolean perspective, double[] matrix, double[] bounds)
  {
    this.perspective = perspective;
    this.matrix = matrix;
    this.bounds = bounds;
  }

  public final void includePoint(double x0, double y0)
  {
    double scale = 1.0;
    if (this.perspective)
    {
      double[] matrix = this.matrix;
      double x = x0;
      double y = y0;
      double m3 = matrix[3];
      double m7 = matrix[7];
      double m15 = matrix[15];
      // With perspective, divides by the w term from indices 3, 7 and 15; otherwise scale stays 1.
      scale = 1.0 / (x * m3 + m7 * y + m15);
    }
    double[] matrix = this.matrix;
    // Example: the identity matrix with 10 at index 12 maps (2, 3) to (12, 3).
    double px = (x0 * matrix[0] + y0 * matrix[4] + matrix[12]) * scale;
    double py = (x0 * matrix[1] + y0 * matrix[5] + matrix[13]) * scale;
    double[] bounds = this.bounds;
    if (px < bounds[0]) bounds[0] = px;
    else if (px > bounds[1]) bounds[1] = px;
    if (py < bounds[2]) bounds[2] = py;
    else if (py > bounds[3]) bounds[3] = py;
  }
}
