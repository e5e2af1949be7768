package com.ge.med.jnu;

/**
 * Dynamic array of integer values arranged by tuple.  This class is a front end to an array
 * of int data.  Methods are provided to insert, get and set values on this array. A typical
 * use of this array is to store point or normal data (i.e., data in n-tuples).
 */

public class JnTupleArrayInt {
    /**
     * Tuple i occupies data[i*numComponents] up to data[i*numComponents+numComponents-1]. Values
     * past size are spare storage.
     */
    protected int data[]=null;
    /**
     * capacity counts tuples and totalCapacity counts ints. Every method that changes numTuples
     * changes size by the same number of tuples times numComponents.
     */
    protected int capacity, totalCapacity, numTuples, size, numComponents;

  /**
   * Instantiate object with capacity 10 and dimension (components per
   * tuple) 1.
   */
  public JnTupleArrayInt() {
    capacity=10;
    totalCapacity=capacity;
    numComponents=1;
    numTuples=0;
    size=0;
    data = new int[capacity];
  }

  /**
   * Instantiate object with specified number of components.
   */
  public JnTupleArrayInt(int numComponents) {
    // Component counts below 1 become 1, so tuple offsets never use a zero stride.
    this.numComponents = (numComponents < 1 ? 1 : numComponents);
    capacity = 10;

    totalCapacity = capacity * this.numComponents;
    numTuples = 0;
    size = 0;
    data = new int[totalCapacity];
  }

  /**
   * Instantiate int array object with specified number
   * of components and size.
   */
  public JnTupleArrayInt(int numComponents, int initTuples) {
    this.numComponents = (numComponents < 1 ? 1 : numComponents);
    // initTuples below 1 becomes 1, so (3, 0) allocates 3 ints.
    capacity = (initTuples < 1 ? 1 : initTuples);
    totalCapacity = capacity * this.numComponents;
    numTuples = 0;
    size = 0;
    data = new int[totalCapacity];
  }

  /** 
   * Instantiate an JnTupleArrayInt object with the supplied int array.  
   * NumComponents specifies how many components make up a tuple.  
   * Initialily numTuples tuples are considered valid but more may be added later.
   */
  public JnTupleArrayInt(int numComponents, int[] f, int numTuples) {
    this.numComponents = (numComponents < 1 ? 1 : numComponents);
    totalCapacity = f.length;
	  // Integer division. With f.length 10 and 3 components, capacity is 3 and the tenth int
	  // belongs to no tuple.
	  capacity = totalCapacity / this.numComponents;
    // numTuples is clamped into 0..capacity.
    this.numTuples = (numTuples < 0 ? 0 : numTuples);
    if ( this.numTuples > this.capacity ) this.numTuples = this.capacity;
    size = this.numTuples * this.numComponents;
    // The caller's array is shared. Writes made through either side are seen by the other until
    // this array reallocates.
    data = f;	 //don't copy
  }

  /**
   * Return a deep copy of this array.
   */
  public Object clone() {
    // The new array already has this capacity, so copy keeps the storage it was given.
    JnTupleArrayInt newArray = new JnTupleArrayInt(numComponents,capacity);
    newArray.copy(this);
    return newArray;
  }

  /**
   * Copy the tuple values from one array to this one.
   * The capacity of this array will equal that of the copied one.
   */
  public void copy(JnTupleArrayInt fa) {
    if (fa == this || fa == null) {
      return;
    }
    // Existing storage is kept only when the tuple capacity and component count match; otherwise
    // it is reallocated below.
    if (data != null && (capacity != fa.getCapacity() || numComponents != fa.getNumComponents())) {
        data = null;
    }
    numComponents = fa.getNumComponents();
    capacity = fa.getCapacity();
    totalCapacity = capacity * numComponents;
    numTuples = fa.getNumTuples();
    size = numTuples * numComponents;

    if (data == null) {
        data = new int[totalCapacity];
    }
    // Only the valid size values are copied. Kept storage beyond them holds earlier contents.
    System.arraycopy(fa.getData(), 0, data, 0, size);
  }

  /**
   * Return the number of data components per tuple.
   */
  public int getNumComponents() {
    return numComponents;
  }

  /**
   * Return the number of tuples in the array.
   */
  public int getNumTuples() {
    return numTuples;
  }

  /**
   * Returns true if array is empty.
   */
  public boolean isEmpty() {
      return (numTuples == 0 );
  }

  /**
   * Return the number of tuples the array can hold before reallocating memory.
   */
  public int getCapacity() {
    return capacity;
  }

  /**
   * Get the value of a tuple at position tupleI.  Value is copied
   * into int array and reference is returned.
   */
  public int[] get(int tupleI, int[] tuple) {
      
      // The caller's buffer is reused when it is long enough; otherwise a new one is returned, so
      // use the return value.
      if ( tuple == null || tuple.length < numComponents ) {
          tuple = new int[numComponents];
      }

      int loc = numComponents * tupleI;
      for (int i = 0; i < numComponents; i++) {
          tuple[i] = data[loc++];
      }

      return tuple;
  }

  /** 
   * return the data location/index for the tuple at tupleI
   */
  public int getTupleIndex(int tupleI) {
      return numComponents * tupleI;
  }

  /**
   * Set the tuple at position tupleI to the tuple value specified.
   * Make sure that the table has been allocated up to position tupleI before
   * invoking this method.
   */
  public void set(int tupleI, int[] tuple) {
    // Writes in place without changing numTuples or growing storage, so tupleI must be below
    // capacity.
    int loc = numComponents * tupleI;
    for (int i=0; i<numComponents; i++) {
	data[loc++] = tuple[i];
    }
  }

  /**
   * Return the underlying data array.
   */
  public int[] getData() {
    return data;
  }

  /** 
   * Insert the next tuple based on the point specified.  Inserts starting 
   * at the end of storage.
   */
  public int add(int[] tuple) {
    // Counts are raised before the capacity check because extend sizes the new storage from the
    // already incremented size and numTuples.
    numTuples++;
    size +=  numComponents;
    if ( numTuples > capacity ) {
	extend();
    }
    // loc is the start of the new last tuple. With 3 components and 4 old tuples, size becomes 15
    // and loc is 12.
    int loc = size - numComponents;
    for (int i=0; i<numComponents; i++) {
	data[loc++] = tuple[i];
    }
    return numTuples-1;
  }
  /** 
   * Insert int data as a single component at end of array.
   */
  public int addSingle(int a) {
    // Each fixed-arity variant throws unless numComponents matches its argument count.
    if ( numComponents != 1) { throw new UnsupportedOperationException(); }
    numTuples++;
    size +=  numComponents;
    if ( numTuples > capacity ) {
	extend();
    }
    int loc = size - numComponents;
    data[loc] = a;
    return numTuples-1;
  }
  /** 
   * Insert int data as a double component at end of array.
   */
  public int addDouble(int a, int b) {
    if ( numComponents != 2) { throw new UnsupportedOperationException(); }
    numTuples++;
    size +=  numComponents;
    if ( numTuples > capacity ) {
	extend();
    }
    int loc = size - numComponents;
    data[loc++] = a;
    data[loc] = b;
    return numTuples-1;
  }
  /** 
   * Insert int data as a triple component at end of array. 
   */
  public int addTriple(int a, int b, int c) {
    if ( numComponents != 3) { throw new UnsupportedOperationException(); }
    numTuples++;
    size +=  numComponents;
    if ( numTuples > capacity ) {
	extend();
    }
    int loc = size - numComponents;
    data[loc++] = a;
    data[loc++] = b;
    data[loc] = c;
    return numTuples-1;
  }

  /** 
   * Insert a tuple at location tupleI based on the tuple value specified.
   * This automatically increases the array size and shifts any affected 
   * elements if tupleI < numTuples. If tupleI == numTuples then 
   * it operates like add().
   */
  public void insert(int tupleI, int[] tuple) {
    // tupleI must lie in 0..numTuples. Equal to numTuples appends.
    if ( tupleI == numTuples ) { add(tuple); return; }
    numTuples++;
    size +=  numComponents;
    if ( numTuples > capacity ) extend();
    int loc = numComponents * tupleI;
    // With 3 components, 4 tuples and tupleI 1: numTuples becomes 5, loc 3, offset 9, so values
    // 3..11 move to 6..14.
    int offset = numComponents * ( numTuples - 1 - tupleI );

    // System.arraycopy handles overlapping ranges as if through a temporary copy, so the upward
    // shift loses nothing.
    System.arraycopy(data, loc, data, loc+numComponents, offset);

    for (int i=0; i<numComponents; i++) {
        data[loc++] = tuple[i];
    }
  }
  /** 
   * Insert a tuple at location tupleI. If tupleI == numTuples then 
   * it operates like addSingle().
   */
  public void insertSingle(int tupleI, int a) {
    if ( numComponents != 1) { throw new UnsupportedOperationException(); }
    if ( tupleI == numTuples ) { addSingle(a); return; }
    numTuples++;
    size +=  numComponents;
    if ( numTuples > capacity ) extend();
    int loc = tupleI;
    int offset = numTuples - 1 - tupleI;

    System.arraycopy(data, loc, data, loc+1, offset);

    data[loc] = a;
  }
  /** 
   * Insert a double at location tupleI. If tupleI == numTuples then 
   * it operates like addDouble().
   */
  public void insertDouble(int tupleI, int a, int b) {
    if ( numComponents != 2) { throw new UnsupportedOperationException(); }
    if ( tupleI == numTuples ) { addDouble(a,b); return; }
    numTuples++;
    size +=  numComponents;
    if ( numTuples > capacity ) extend();
    int loc =  numComponents * tupleI;
    int offset = numComponents * ( numTuples - 1 - tupleI );

    System.arraycopy(data, loc, data, loc+numComponents, offset);

    data[loc++] = a;
    data[loc] = b;
  }
  /** 
   * Insert a tuple3 at location tupleI. If tupleI == numTuples then 
   * it operates like addTriple().
   */
  public void insertTriple(int tupleI, int a, int b, int c) {
    if ( numComponents != 3) { throw new UnsupportedOperationException(); }
    if ( tupleI == numTuples ) { addTriple(a,b,c); return; }
    numTuples++;
    size +=  numComponents;
    if ( numTuples > capacity ) extend();
    int loc = numComponents * tupleI;
    int offset = numComponents * ( numTuples - 1 - tupleI );

    System.arraycopy(data, loc, data, loc+numComponents, offset);

    data[loc++] = a;
    data[loc++] = b;
    data[loc] = c;
  }

  /**
   * Append data to the end of the data array.  Array is resized if necessary.
   */
  public void append(JnTupleArrayInt fa) {
    // Appending an array to itself is a no-op.
    if (fa == null || fa == this) {
      return;
    }
    if ( getNumComponents() != fa.getNumComponents() ) {
      throw new IllegalArgumentException("Number of components did not match in append method.");
    }
    int nt = getNumTuples() + fa.getNumTuples();
    // Growth is to exactly nt tuples, so every append past capacity reallocates.
    if ( nt > getCapacity() ) {
      resize(nt);
    }
    System.arraycopy(fa.getData(),0,data,size,fa.size);
    numTuples = nt;
    size = numTuples*numComponents;
  }

  /**
   * Remove last tuple in the array.  Returns true if tuple removed.
   */
  public boolean removeLastTuple() {
      // size is zero exactly when numTuples is zero. The removed values stay in storage.
      if ( size == 0 ) {
          return false;
      } else {
          numTuples--;
          size -= numComponents;
          return true;
      }
  }

  /**
   * Removes a tuple at location tupleI.  Shifts subsequent tuples down.  
   */
  public void remove(int tupleI) {
      if ( tupleI < 0 || tupleI >= getNumTuples() ) {
          throw new IndexOutOfBoundsException();
      }

      //If this is not last tuple, shift things down
      if ( tupleI != getNumTuples() - 1 ) {
          int loc = numComponents * tupleI;
          int offset = numComponents * ( numTuples - 1 - tupleI );
          // With 3 components, 5 tuples and tupleI 1, values 6..14 move down to 3..11.
          System.arraycopy(data, loc+numComponents, data, loc, offset);
      }
      numTuples--;
      size -= numComponents;
  }

  /**
   * Set allocated memory to current tuple size. Use this method before you
   * write data from the array.
   */
  public void squeeze() {
    // With no tuples the storage becomes empty; the next add grows it through extend to one tuple.
    resize(numTuples);
  }
  /** 
   * Resize object to just accommodate ntuples.
   * Internal storage is reallocated and data are copied.
   */
  public void resize(int ntuples) {
    
    if ( ntuples == capacity ) return;

    int newSize=ntuples*numComponents;
    int[] tempPtr = null;
    int[] newArray = new int[newSize];

    // When growing past numTuples the new storage can still be shorter than the old, so the copy
    // is capped by both lengths. Otherwise newSize is at most size and fits.
    if ( ntuples > numTuples ) {
      System.arraycopy(data,0,newArray,0, Math.min(totalCapacity, newSize));
    } else { 
      System.arraycopy(data,0,newArray,0, newSize);
      numTuples = ntuples;
      size = newSize;
    }
    capacity = ntuples;
    totalCapacity = newSize;

    data=newArray;
  }

  /**
   * Initialize sets the size of the array
   * to 0 and allows it to grow again. Does not free allocated memory,
   */
  public void clear() {
    // Storage keeps its length and old values, and later adds overwrite them.
    size = 0;
    numTuples = 0;
  }

  /**
   * Called only after numTuples has been raised one past capacity.
   */
  protected void extend() {
    // With 3 components and capacity 10: totalCapacity 30, size 33 after the increment, so 63
    // ints, matching the new capacity of 21.
    int newSize=totalCapacity+size;
    int[] tempPtr = null;
		
    int[] newArray = new int[newSize];
    System.arraycopy (data,0,newArray,0, totalCapacity);
    
    capacity = numTuples + capacity;
    totalCapacity = newSize;

    data = newArray;

  }
}
