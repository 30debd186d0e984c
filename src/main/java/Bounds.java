/**
 * A mutable record of a drawable item's kind, image slot, position, size, source x and y, and id;
 * the copy constructor copies every field.
 */
public final class Bounds
{
  public byte
    kind,
    image;
  public short
    x,
    y,
    width,
    height,
    srcX,
    srcY,
    id;

  public Bounds()
  {
  }
  public Bounds(Bounds obj)
  {
    kind = obj.kind;
    x = obj.x;
    y = obj.y;
    width = obj.width;
    height = obj.height;
    srcX = obj.srcX;
    srcY = obj.srcY;
    id = obj.id;
    image = obj.image;
  }
}
