package com.privenix.addokuplus;

// An ordered array for storing Shorts.  Values are kept sorted in
// ascending order with no duplicates: add() inserts a value at its sorted
// position, so lookups can use binary search.
public class OrderedShortArray
{
	static public int initialCapacity = 10;
	private int size;
	private short[] array;

	public OrderedShortArray()
	{
		this(initialCapacity);
	}

	public OrderedShortArray(int initialCapacity)
	{
		if (initialCapacity < 0)
			throw new IllegalArgumentException("Capacity can't be negative: " + initialCapacity);
		array = new short[initialCapacity];
		size = 0;
	}

	// Create the OrderedShortArray based on the supplied array of shorts.
	// Note that the supplied array MUST be sorted!
	public OrderedShortArray(short a[])
	{
		// The copy gets about 10% spare room plus one slot, so an empty input still has capacity 1
		// (20 values give length 23). The input is not checked, so an unsorted or duplicated array
		// breaks find().
		array = new short[(int)(1.1 * a.length) + 1];
		size = a.length;
		System.arraycopy(a, 0, array, 0, size);
	}

	// Converts the OrderedShortArray to an array.  This is done by returning a
	// newly allocated array of the correct size.
	public short[] toArray()
	{
		short[] b = new short[size];
		System.arraycopy(array, 0, b, 0, size);
		return b;
	}

	// Peek at the underlying array!  The array is the exact same array that this
	// OrderedShortArray object is built on.  Be careful!  Do NOT modify
	// any of the values in the array!  If you need to make changes, do them
	// through the OrderedShortArray object to maintain the correct ordering.
	public short[] peekArray() { return array; }

	// Get the value in the array at the given index.  The index must be
	// valid: 0 <= index < size or an IndexOutOfBoundsException will be thrown.
	public short get(int index)
	{
		checkRange(index);
		return array[index];
	}

	public int size() { return size; }

	public boolean remove(short v)
	{
		int index = find(v);
		if (index < 0)
			return false;
		removeIndex(index);
		return true;
	}

	public short removeIndex(int index)
	{
		checkRange(index);
		short v = array[index];
		int elementsToMove = size - index - 1;
		if (elementsToMove > 0)
			System.arraycopy(array, index + 1, array, index, elementsToMove);
		--size;
		return v;
	}

	public void removeRange(int first, int last)
	{
		checkRange(first);
		if (last != size)
			checkRange(last);
		// Removes indexes first up to but not including last. With size 5, first 1 and last 3, two
		// elements shift down and size becomes 3.
		if (first >= last) return;

		int elementsToMove = size - last;
		if (elementsToMove > 0)
			System.arraycopy(array, last, array, first, elementsToMove);
		size -= (last - first);
	}

	public short set(int index, short v)
	{
		checkRange(index);
		short ret = array[index];
		// Writes in place with no re-sorting. The caller must keep the new value strictly between
		// its neighbours, or later binary searches give wrong answers.
		array[index] = v;
		return ret;
	}

	public void add(short v)
	{
		int index = find(v);
		// A value already present is ignored, so the array never holds duplicates.
		if (index >= 0) return;
		// find() encodes a missing value's insertion point as -(index + 1). For example, -3 means
		// insert at index 2.
		index = -(index + 1);

		ensureCapacity(size + 1);
		int elementsToMove = size - index;
		if (elementsToMove > 0)
			System.arraycopy(array, index, array, index + 1, elementsToMove);
		array[index] = v;
		++size;
	}

	public void clear()
	{
		// Only the count is reset; the backing array keeps its capacity and old contents.
		size = 0;
	}

	@Override
	public OrderedShortArray clone()
	{
		// The copy keeps the same capacity as this array, not just size.
		OrderedShortArray arrayList = new OrderedShortArray(array.length);
		arrayList.size = size;
		System.arraycopy(array, 0, arrayList.array, 0, size);
		return arrayList;
	}

	public boolean contains(short v)
	{
		return find(v) >= 0;
	}

	// Returns the index of the given value in the OrderedShortArray, or
	// -1 if the element is not in the array.  If you need to find the position
	// where you would insert the element into the array to keep everything sorted,
	// then it's best to use find().
	public int indexOf(short v)
	{
		int index = find(v);
		if (index >= 0) return index;
		return -1;
	}

	public boolean isEmpty()
	{
		return size == 0;
	}

	// Ensures the capacity of the array is at least minCapacity.
	// If the current capacity of the array is less, its length will be increased
	// to 150 % of its original length plus 1 (to deal with the case when
	// the original capacity is zero).
	public void ensureCapacity(int minCapacity)
	{
		if (minCapacity > array.length)
		{
			// Increase the length of the array.
			int increasedCapacity = (array.length * 3 >> 1) + 1;
			int newCapacity = increasedCapacity >= minCapacity ?
				increasedCapacity : minCapacity;
			short[] temp = new short[newCapacity];
			System.arraycopy(array, 0, temp, 0, size);
			array = temp;
		}
	}

	public void trimToSize()
	{
		if (size < array.length)
		{
			short[] temp = new short[size];
			System.arraycopy(array, 0, temp, 0, size);
			array = temp;
		}
	}

	// Throws an exception if the given index is out of the allowable range.
	private void checkRange(int i)
	{
		if (i < 0 || i >= size)
		{
			throw new IndexOutOfBoundsException(
				"Index should be at least 0 and less than " +
				size + ", found " + i);
		}
	}

	// If the given value v is found in the array, then the index of v
	// in the list is returned.
	// If the given value v is not in the array, then -(index + 1) is returned,
	// where index is the position v would be placed at to keep the array sorted
	// in ascending order.  In other words, when the element v is not found
	// in the array, this method will find the position index so that
	// array[index - 1] < v < array[index].  In the case when index = 0,
	// then array[index] is just a value strictly larger than v, and in the
	// case when index = size, then array[index-1] is just a value strictly less
	// than v.  The value of index will be in the range 0...size.
	private int find(short s)
	{
		if (size == 0) return -1;

		// The end checks let the loop below assume array[0] < s < array[size-1], so min and max
		// never need to be tested themselves.
		if (array[0] >= s)
		{
			// s is less than or equal to the element with lowest value:
			return (array[0] == s ? 0 : -1);
		}
		if (array[size - 1] < s)
		{
			// s is strictly greater than the element with greatest value:
			return -(size + 1);
		}
		if (array[size - 1] == s)
		{
			// s is equal to the value in the highest index position.
			return size - 1;
		}

		// If we get to here, we have 1 <= size,
		// array[0] < s and array[size-1] > s.
		int min = 0;
		int max = size - 1;
		while (max - min > 1)
		{
			// Invariant: array[min] < s < array[max], if anything.
			// We keep performing bisection until max = min + 1.
			int mid = min + (max - min) / 2;
			if (array[mid] == s)
				return mid;
			if (array[mid] > s)
				max = mid;
			else
				min = mid;
		}

		// The loop stops with max = min + 1 and array[min] < s < array[max], so max is the
		// insertion point.
		return -(max + 1);
	}
}
