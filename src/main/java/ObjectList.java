import java.util.Vector;

public final class ObjectList extends Vector
{
  /**
   * A capacityIncrement of zero or less makes Vector double its capacity when it grows.
   */
  public ObjectList(int initialCapacity, int capacityIncrement)
  {
    super(initialCapacity, capacityIncrement);
  }
  
  // Returns the backing array, trimmed to exactly the element count.
  public final Object[] trimmedArray()
  {
    // Trimming first makes the returned array's length equal size(); the array is the vector's own
    // storage, so writes to it change the vector.
    trimToSize();
    
    return elementData;
  }
}
