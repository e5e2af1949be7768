/*
 * Serves as the value key for a DICOM group/element pair: equals and hashCode depend only on the
 * two shorts, so a new instance finds an existing Hashtable entry. toInt and hashCode compute the
 * same value, group shifted into the high 16 bits plus the element; for example, group 8 with
 * element 0x20 gives 0x80020.
 */
package com.ge.med.terra.tap.util.dicom;

public class tag { 
    public tag (short g, short e) {
         group = g;
         element = e;
    }
    
    public final short getGroup()   { return group; }
    
    public final short getElement() { return element; }

    public final int toInt() {
         return (group << 16) +  element; 
    }

    @Override
    public final int hashCode() { return (group << 16) +  element; } 

    @Override
    public final boolean equals(Object obj)  {
         if (obj instanceof tag) {
              tag t = (tag)obj;
              return (group == t.group && element == t.element);
         }
         else
              return false;
    }
   
    @Override
    public final String toString() {
         // Masking to 16 bits prints a negative short as its unsigned hex, so (short)0x9346 prints
         // as 0x9346.
         return "(0x" + Integer.toHexString(((int)group) & 0x0FFFF) + 
                ", 0x" + Integer.toHexString(((int)element) & 0x0FFFF)  +
                ")"; 
    }

    /**
     * t[0] and t[1] are built from the same numbers written differently, so the first comparison
     * prints true and the other two print false.
     */
    public static void main(String args[]) {
    	tag[] t = new tag[3];
        t[0] = new tag((short)0x18, (short)0x9346); 
        t[1] = new tag((short)0x0018, (short)0x9346);
        t[2] = new tag((short)0x0018, (short)0x9306);

        for (tag tt : t ) {
          System.out.println(tt + " (" + tt.getGroup() + 
                         "," + tt.getElement() +
                         ")");
          System.out.println(tt.toInt());
          System.out.println(tt.hashCode());
        }

        System.out.println(t[0].equals(t[1]));
        System.out.println(t[0].equals(t[2]));
        System.out.println(t[1].equals(t[2]));
    }

    public short group;
    public short element;
}
