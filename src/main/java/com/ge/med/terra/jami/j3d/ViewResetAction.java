package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.T3DCapable;
import com.ge.med.jnu.JnMatrix4d;
import com.ge.med.jnu.JnVector3d;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;

/**
 * Reset the 3-d view to canonical axes of A, S, L, R, I, P
 */
public class ViewResetAction extends AbstractAction
{
   static boolean built_;
   private T3DCapable engine_;
   private Cursor3DModel cursor_;
   private JnVector3d viewVector, upVector;
   /**
    * Built once into static maps keyed by one upper-case letter.
    */
   private static Map viewVectorTable;
   public static final JnVector3d S_VECTOR = new JnVector3d(0,0,-1);
   public static final JnVector3d I_VECTOR = new JnVector3d(0,0,1);
   public static final JnVector3d A_VECTOR = new JnVector3d(0,-1,0);
   public static final JnVector3d P_VECTOR = new JnVector3d(0,1,0);
   public static final JnVector3d L_VECTOR = new JnVector3d(1,0,0);
   public static final JnVector3d R_VECTOR = new JnVector3d(-1,0,0);
   private static Map upVectorTable;
   public static final JnVector3d S_UP_VECTOR = new JnVector3d(0,-1,0);
   public static final JnVector3d I_UP_VECTOR = new JnVector3d(0,1,0);
   public static final JnVector3d A_UP_VECTOR = new JnVector3d(0,0,1);
   public static final JnVector3d P_UP_VECTOR = new JnVector3d(0,0,1);
   public static final JnVector3d L_UP_VECTOR = new JnVector3d(0,0,1);
   public static final JnVector3d R_UP_VECTOR = new JnVector3d(0,0,1);
   private JnMatrix4d tiltMat = new JnMatrix4d();
   /**
    * Reset the view of a not yet set 3-d engine along I
    */
   public ViewResetAction () {
      this("I");
   }

   /**
    * Reset the view of a given 3-d engine along a specified axis
    */
   public ViewResetAction (T3DCapable engine, String label, Cursor3DModel cursor) {
      if (!built_) {
         build();
      }
      this.putValue(NAME, label);
      engine_ = engine;
      cursor_ = cursor;
      // The label must be non-empty, and its first letter, in any case, selects the vectors. For
      // example, "Superior" uses "S". A first letter outside S, I, A, P, L, R leaves both vectors
      // null.
      this.viewVector = (JnVector3d)viewVectorTable.get(label.substring(0,1).toUpperCase());
      this.upVector = (JnVector3d)upVectorTable.get(label.substring(0,1).toUpperCase());
      tiltMat.setIdentity();
   }

   public ViewResetAction (String label) {
      this(null, label, null);

   }

   /**
    * Set the cursor this action will rotate around
    */
   public void setCursor (Cursor3DModel cursor) {
      cursor_ = cursor;
   }

   /**
    * Get the cursor this action will rotate around.  Returns null if no cursor set
    */
   public Cursor3DModel getCursor () {
      return cursor_;
   }

   /**
    * Set the tilt matrix applied to the view and up vectors
    */
   public void setTiltMatrix(JnMatrix4d mat) {
       // Applied to both the view and up vectors on every reset.
       tiltMat.set(mat);
   }

   /**
    * Reset the target of this action to the specified canonical axis
    */
   public void actionPerformed(ActionEvent actionEvent) {
      if (engine_ == null) {
         return;
      }
      // Pivots on the cursor when one is set, otherwise on the engine's current look point.
      double[] look = cursor_ == null ? engine_.getLookPoint(null) : cursor_.getPoint(null).generateArray();
      JnVector3d v = new JnVector3d();
      JnVector3d u = new JnVector3d();
      tiltMat.transform(viewVector, v);
      tiltMat.transform(upVector, u);
      JnVector3d eye = new JnVector3d(look);
      // The eye is placed back along the tilted view vector. Example: "S" with no tilt and look
      // (10,20,30) gives eye (10,20,31), looking along -z.
      eye.sub(v);
      engine_.setCamera(eye.generateArray(), look, u.generateArray());
   }

   /**
    * Set the engine this action will reset
    */
   public void setTarget(T3DCapable engine) {
      engine_ = engine;
   }

   /**
    * Get the engine this action will reset
    */
   public T3DCapable getTarget() {
      return engine_;
   }

   protected static void build() {
      viewVectorTable = new HashMap(6);
      viewVectorTable.put("S",S_VECTOR);
      viewVectorTable.put("I",I_VECTOR);
      viewVectorTable.put("A",A_VECTOR);
      viewVectorTable.put("P",P_VECTOR);
      viewVectorTable.put("L",L_VECTOR);
      viewVectorTable.put("R",R_VECTOR);
      upVectorTable = new HashMap(6);
      upVectorTable.put("S",S_UP_VECTOR);
      upVectorTable.put("I",I_UP_VECTOR);
      upVectorTable.put("A",A_UP_VECTOR);
      upVectorTable.put("P",P_UP_VECTOR);
      upVectorTable.put("L",L_UP_VECTOR);
      upVectorTable.put("R",R_UP_VECTOR);
   }
}
