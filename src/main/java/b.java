public final class b
{
  public byte
    type,
    level;
  public short
    startX,
    startY,
    endX,
    endY,
    offsetX,
    offsetY,
    size;

  public b()
  {
  }
  /**
   * Copies every field one by one; a field added to this class must also be copied here.
   */
  public b(b obj)
  {
    type = obj.type;
    startX = obj.startX;
    startY = obj.startY;
    endX = obj.endX;
    endY = obj.endY;
    offsetX = obj.offsetX;
    offsetY = obj.offsetY;
    size = obj.size;
    level = obj.level;
  }
}
