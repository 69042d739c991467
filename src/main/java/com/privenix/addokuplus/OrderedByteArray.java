package com.privenix.addokuplus;

/**
 * An ordered dynamic list of values, consisting of 8-bit bytes. The array will grow as required to
 * 1.5 times the existing capacity plus 1.<br />
 * You can set the initial capacity to be used by this class' no-argument constructor by
 * <code>OrderedByteArray.initialCapacity = <i>capacity</i>; // default is 10</code>.
 * <p />
 * You can extract the class' private array by calling <code>OrderedByteArray_instance.peekArray()</code>.
 * Effectively you're getting a pointer to the array inside the object, so you are free to update the
 * array. <b>It is your responsibility to ensure the array remains ordered at all times, that no value
 * appears more than once, and it can't have a larger size than the object.</b>
 */

public class OrderedByteArray {

    /**
     * Read only when the no-argument constructor runs, so changing it affects later instances, not
     * existing ones.
     */
    public static int initialCapacity = 10;

    /**
     * Elements 0 to size-1 are in strictly ascending signed byte order. Entries at or past size
     * are leftovers and are never read by the search.
     */
    private byte array [ ];
    private int size;               // number of elements in the array

    /**
     * Creates an OrderedByteArray with the specified initial array size (# of elements).
     * The size of the object is 0 initially.
     * @param initialCapacity The initial size, which must be non-negative
     */
    public OrderedByteArray ( int initialCapacity ) {
      if ( initialCapacity < 0 )
        throw new IllegalArgumentException( "Capacity can't be negative: " + initialCapacity );
      array = new byte [ initialCapacity ];
      size = 0;
    }

  /**
   * Creates an OrderedByteArray holding the specified values. The array used is 10% larger than
   * the number of values, plus one.
   * @param initialValues an array of elements to be used. This is copied.
   */
  public OrderedByteArray ( byte [] initialValues ) {
    // Values are taken as given; they are not sorted or checked for duplicates. Example: 9 values
    // get an array of (int)(9.9) + 1 = 10.
    array = new byte [ ( (int) ( 1.1 * initialValues.length ) ) + 1 ];
    size = initialValues.length;
    System.arraycopy( initialValues, 0, array, 0, size);
  }

  /**
   * Creates an OrderedByteArray with the specified default array size (via the
   * OrderedByteArray.initialCapacity variable).
   * The size of the object is 0 initially.
   */
  public OrderedByteArray ( ) {
    this( initialCapacity );
  }

  /**
   * Returns a copy of the array's contents.
   *
   * @return byte [ ], a copy of the OrderedByteArray's elements
   */
  public byte [] toArray ( ) {
    byte newArray [] = new byte [ size ];
    System.arraycopy( array, 0, newArray, 0, size );
    return newArray;
  }

  /**
   * Returns the OrderedByteArray's internal array - overwriting it is not a good idea, really, and
   * THIS ARRAY SHOULD NOT BE MODIFIED!!!!!
   * @return byte [ ], the array itself.
   */
  public byte [] peekArray () {
    // Only the first size() entries are meaningful.
    return array;
  }

  /**
   * Return the element with the specified index. If the element is not present, an IndexOutOfBoundsException is thrown.
   * @param index the element to be fetched
   * @return the value of the element
   */
  public byte get ( int index ) {
      checkRange( index );
      return array [ index ];
  }

  /**
   Return the size of the OrderedByteArray (number of elements added, could be less than the array's length)
   @return The current length of the OrderedByteArray
   */
  public int size () {
      return size;
  }

  /**
   * Remove the specified element from the OrderedByteArray.
   * @param value The element
   * @return true if the element was present and removed, false otherwise
   */
  public boolean remove ( byte value ) {
    int index = find( value );
    if ( index < 0 )                                    // binary search found no match, it's not in the list
      return false;
    removeIndex( index );
    return true;
  }

  /** Remove and return the element at the specified position. Makes an array copy so not
   * the fastest function in the world.
   */
  public byte removeIndex ( int index ) {
      checkRange( index );
      byte [ ] array = this.array;
      byte removed = array [ index ];
      int toCopy = size - index - 1;
      if ( toCopy > 0 ) {
          System.arraycopy( array, index + 1, array, index, toCopy );
      }
      size --;
      return removed;
  }

  /** Remove all elements in the specified range, i.e. at or above the lower index but below the higher index.
   * Makes an array copy so not the fastest function in the world.
   */
  public void removeRange ( int start, int end ) {
      checkRange( start );
      if ( end != size )
          checkRange( end );
      if ( start >= end )
          return;
      int toCopy = size - end;                                // # of elements to preserve
      if ( toCopy > 0 ) {
          byte [ ] array = this.array;
          System.arraycopy( array, end, array, start, toCopy );
      }
      size -= ( end - start );
  }

  /** Assign the element at the specified position (returning its previous value), replacing it. The index
   * must be within the current size.
   */
  public byte set ( int index, byte value ) {
      // Does not reorder. The caller must keep the new value between its neighbours.
      checkRange( index );
      byte [ ] array = this.array;
      byte oldValue = array [ index ];
      array [ index ] = value;
      return oldValue;
  }

  /**
   * Add an element to the OrderedByteArray, keeping it ordered. Values already present are ignored.
   * The array will resize itself by a factor of 1.5 plus 1 byte if you exceed the current capacity.
   * @param value The new element
   */
  public void add ( byte value ) {
      int index = find( value );
      if ( index >= 0 )                               // value is already present.
          return;
      // find returned -(insertion index + 1), so for example -3 becomes insertion index 2.
      index++;
      index = -index;                                 // index is now the 'next index' position.
      // Must come before the shift, which needs one spare slot.
      ensureCapacity( size + 1 );                     // ensure the array has enough capacity
      int toCopy = size - index;                      // copy the elements between the index and the end, one place higher
      if ( toCopy > 0 ) {
          byte [] array = this.array;
          System.arraycopy( array, index, array, index + 1, toCopy );
      }
      this.array [ index ] = value;                   // place the new element into this
      size++;                                         // note change of size
  }

  /**
   * Empties the OrderedByteArray for re-use.
   */
  public void clear ( ) {
      // The capacity and the old bytes are kept.
      size = 0;
  }

  @Override
  public OrderedByteArray clone ( ) {
      // Same capacity but a separate array, so later changes to either copy leave the other alone.
      OrderedByteArray clone = new OrderedByteArray( array.length );
      clone.size = size;
      System.arraycopy( this.array, 0, clone.array, 0, size );
      return clone;
  }

  /**
   * Returns true if the specified element is present in the OrderedByteArray.
   * @param value The element
   * @return true if present
   */
  public boolean contains ( byte value ) {
      return find( value ) >= 0;
  }

  /**
   * Returns the index of the match, if it exists, or -1 if it does not.
   * @param value The element.
   * @return the index, or -1
   */
  public int indexOf ( byte value ) {
    int index = find( value );
    if ( index >= 0 )                     // index is now the position of the element in the array
      return index;
    return -1;
  }

  /**
   * Returns true if the OrderedByteArray is empty.
   * @return true if empty
   */
  public boolean isEmpty ( ) {
      return size == 0;
  }

  /**
   * Increases the capacity of the internal array as required.
   */
  public void ensureCapacity ( int minimumCapacity ) {
      byte [ ] array = this.array;
      if ( minimumCapacity > array.length ) {
          // Example: capacity 10 grows to 16, and capacity 0 grows to 1. If that is still short,
          // the minimum is used.
          int newCapacity = ( array.length * 3 ) / 2 + 1;
          if ( newCapacity < minimumCapacity )
              newCapacity = minimumCapacity;
          this.array = new byte [ newCapacity ];
          System.arraycopy( array, 0, this.array, 0, size );
      }
  }

  /**
   * Make the array just large enough to hold its contents.
   */
  public void trimToSize ( ) {
      int size = this.size;
      byte [ ] array = this.array;
      if ( size < array.length ) {
          // After trimming, the next add must reallocate.
          this.array = new byte [ size ];
          System.arraycopy( array, 0, this.array, 0, size );
      }
  }

  /**
   * Ensure the index is at least 0 and less than the size.
   */
  private void checkRange ( int index ) {
      if ( index < 0 || index >= size )
          throw new IndexOutOfBoundsException( "Index should be at least 0 and less than " + size + ", found " + index );
  }

  /**
   * Return the index of the element if found, otherwise -( insertion index + 1 ).
   * @param value The element
   * @return the index, or the encoded insertion point
   */
  private int find ( byte value ) {

      byte [] array = this.array;

      // -1 encodes insertion at index 0.
      if ( size == 0 )                            // empty array
          return -1;

      if ( array [ 0 ] >= value ) {               // value of first element is at least as big as the search value
          if ( array [ 0 ] == value )             // is = it exactly?
              return 0;
          return -1;                              // it belongs before the first element.
      }

      // Once both ends are checked, array[first] < value < array[last] holds throughout the loop.
      int last = size - 1;
      if ( array [ last ] < value )               // value belongs after the last element
          return -(size+1);
      if ( array [ last ] == value )              // check right at the far end (to avoid extra search iterations)
          return last;

      int first = 0;
      // Stops when first and last are adjacent, and the value then belongs at last. Example:
      // finding 6 in {2,5,9} narrows to first 1, last 2 and returns -3.
      for ( int i = ( last - first ) ; i > 1 ; i = ( last - first ) ) {
          int mid = i / 2 + first;
          if ( array [ mid ] == value )
              return mid;
          if ( array [ mid ] > value )
              last = mid;
          else
              first = mid;
      }
      return -(last + 1);
  }

}
