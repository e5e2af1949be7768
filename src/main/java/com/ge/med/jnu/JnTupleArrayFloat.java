package com.ge.med.jnu;

/**
 * Dynamic array of float values arranged by tuple.  This class is a front end to an array
 * of float data.  Methods are provided to insert, get and set values on this array. A typical
 * use of this array is to store point or normal data (i.e., data in n-tuples).
 */

public class JnTupleArrayFloat {
    /**
     * Tuple i occupies data[i*numComponents] up to data[i*numComponents+numComponents-1]. Values
     * past size are spare storage.
     */
    protected float data[]=null;
    /**
     * capacity counts tuples and totalCapacity counts floats. Every method that changes numTuples
     * changes size by the same number of tuples times numComponents.
     */
    protected int capacity, totalCapacity, numTuples, size, numComponents;

  /**
   * Instantiate object with capacity 10 and dimension (components per
   * tuple) 1.
   */
  public JnTupleArrayFloat() {
    capacity=10;
    totalCapacity=capacity;
    numComponents=1;
    numTuples=0;
    size=0;
    data = new float[capacity];
  }

  /**
   * Instantiate object with specified number of components.
   */
  public JnTupleArrayFloat(int numComponents) {
    // Component counts below 1 become 1, so tuple offsets never use a zero stride.
    this.numComponents = (numComponents < 1 ? 1 : numComponents);
    capacity = 10;

    totalCapacity = capacity * this.numComponents;
    numTuples = 0;
    size = 0;
    data = new float[totalCapacity];
  }

  /**
   * Instantiate float array object with specified number
   * of components and size.
   */
  public JnTupleArrayFloat(int numComponents, int initTuples) {
    this.numComponents = (numComponents < 1 ? 1 : numComponents);
    // initTuples below 1 becomes 1, so (3, 0) allocates 3 floats.
    capacity = (initTuples < 1 ? 1 : initTuples);
    totalCapacity = capacity * this.numComponents;
    numTuples = 0;
    size = 0;
    data = new float[totalCapacity];
  }

  /** 
   * Instantiate an JnTupleArrayFloat object with the supplied float array.  
   * NumComponents specifies how many components make up a tuple.  
   * Initialily numTuples tuples are considered valid but more may be added later.
   */
  public JnTupleArrayFloat(int numComponents, float[] f, int numTuples) {
    this.numComponents = (numComponents < 1 ? 1 : numComponents);
    totalCapacity = f.length;
	  // Integer division. With f.length 10 and 3 components, capacity is 3 and the tenth float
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
    JnTupleArrayFloat newArray = new JnTupleArrayFloat(numComponents,capacity);
    newArray.copy(this);
    return newArray;
  }

  /**
   * Copy the tuple values from one array to this one.
   * The capacity of this array will equal that of the copied one.
   */
  public void copy(JnTupleArrayFloat fa) {
    // Copying from itself or from null changes nothing.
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
        data = new float[totalCapacity];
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
   * into float array and reference is returned.
   */
  public float[] get(int tupleI, float[] tuple) {
      
      // The caller's buffer is reused when it is long enough; otherwise a new one is returned, so
      // use the return value.
      if ( tuple == null || tuple.length < numComponents ) {
          tuple = new float[numComponents];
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
  public void set(int tupleI, float[] tuple) {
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
  public float[] getData() {
    return data;
  }

  /** 
   * Insert the next tuple based on the point specified.  Inserts starting 
   * at the end of storage.
   */
  public int add(float[] tuple) {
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
   * Insert float data as a single component at end of array.
   */
  public int addSingle(float a) {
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
   * Insert float data as a double component at end of array.
   */
  public int addDouble(float a, float b) {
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
   * Insert float data as a triple component at end of array. 
   */
  public int addTriple(float a, float b, float c) {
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
  public void insert(int tupleI, float[] tuple) {
    // tupleI must lie in 0..numTuples. Equal to numTuples appends.
    if ( tupleI == numTuples ) { add(tuple); return; }
    numTuples++;
    size +=  numComponents;
    if ( numTuples > capacity ) extend();
    int loc = numComponents * tupleI;
    // offset counts the values from tupleI to the old end. With 3 components, 4 tuples and tupleI
    // 1: numTuples becomes 5, loc 3, offset 9, so values 3..11 move to 6..14.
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
  public void insertSingle(int tupleI, float a) {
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
  public void insertDouble(int tupleI, float a, float b) {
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
  public void insertTriple(int tupleI, float a, float b, float c) {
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
  public void append(JnTupleArrayFloat fa) {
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
    // New values start at the old size, and fa.size values are copied.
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
    // With no tuples the storage becomes empty; the next add grows it through extend.
    resize(numTuples);
  }
  /** 
   * Resize object to just accommodate ntuples.
   * Internal storage is reallocated and data are copied.
   */
  public void resize(int ntuples) {
    
    // Asking for the current capacity keeps the storage.
    if ( ntuples == capacity ) return;

    int newSize=ntuples*numComponents;
    float[] tempPtr = null;
    float[] newArray = new float[newSize];

    // When growing past numTuples the new storage can still be shorter than the old, so the copy
    // is capped by both lengths. Otherwise newSize is at most size and fits in the old storage.
    if ( ntuples > numTuples ) {
      System.arraycopy(data,0,newArray,0, Math.min(totalCapacity, newSize));
    } else { 
      // Values after the first ntuples tuples are dropped.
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
    // New storage is the old length plus the current size, and never fewer than 100000 floats.
    int newSize=Math.max((totalCapacity+size),100000);
    float[] tempPtr = null;
		
    float[] newArray = new float[newSize];
    System.arraycopy (data,0,newArray,0, totalCapacity);
    
    // From capacity 10, numTuples is 11 here, so capacity becomes 21.
    capacity = numTuples + capacity;
    totalCapacity = newSize;

    data = newArray;

  }
}
