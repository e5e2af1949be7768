package com.ge.med.terra.jami.j3d;

import com.ge.med.terra.jami.capable.VrCapable;
import com.ge.med.terra.jami.j3d.vr.RayTracer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Sets the ray tracer for a T3D component.
 *
 */
public class SetRayTracerAction extends AbstractAction
{
	private RayTracer tracer_;
	private T3DComponent j3d_;
	
    /**
     * Creates the action.
     * 
     * @param text text
     * @param tracer ray tracer
     * @param j3d 3D canvas
     */
	public SetRayTracerAction( String text, RayTracer tracer, T3DComponent j3d)
	{
		super(text);
		tracer_=tracer;
		j3d_=j3d;
	}

    /**
     * Actually performs sets the ray tracer.
     * 
     * @param e event
     */
	public void actionPerformed(ActionEvent e) 
	{

		// The capability is looked up by its fully qualified interface name. A component without
		// it makes the action do nothing.
		VrCapable vc = (VrCapable)j3d_.getCapable("com.ge.med.terra.jami.capable.VrCapable");
		if (vc != null) {
			vc.setRayTracer(tracer_);
		}
	}
}
