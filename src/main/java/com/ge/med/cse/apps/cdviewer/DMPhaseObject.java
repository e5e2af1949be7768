/*
 * Presents a group of image objects as one series-type object in the DM data model. DMPhaseObject
 * wraps a DMPhase peer and takes its session from the first image. DMPhase merges the composites,
 * images and pixel data of its images in array order and reads tag values from the first image. It
 * sends locks, tags and non-image relations to the parent series.
 */
package com.ge.med.cse.apps.cdviewer;

import com.ge.med.terra.tap.dm.DMComposite;
import com.ge.med.terra.tap.dm.DMElement;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMQuery;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiComposite;
import com.ge.med.terra.tap.dm.peer.DMiImage;
import com.ge.med.terra.tap.dm.peer.DMiObject;
import com.ge.med.terra.tap.dm.peer.DMiObjectReceiver;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class DMPhaseObject extends DMObject
{
	DMiObject peer = getPeer() ;
	
	public DMPhaseObject(DMObject[] imageObjects , DMObject parent)
	{
		
		// The image array must hold at least one element, or indexing element 0 throws here.
		super(new DMPhase(imageObjects,parent), imageObjects[0].getSession());
		
	}
	
	
	static class DMPhase implements DMiObject
	{
		DMObject[] imageObjects = null ;
		DMObject parentSeries = null ;
		DMiComposite[] composites = null ;
		/**
		 * Static, so one counter starting at 1000 is shared by every DMPhase.
		 */
		static int id= 1000 ; 
		String ID = null ;
		public DMPhase(DMObject[] imageObjects,DMObject parentSeries )
		{
			this.imageObjects = imageObjects ;
			this.parentSeries = parentSeries ;
		}
		
		public void attach() {
			
		}

		public void delete() {
			
		}

		public void detach() {
			
			
		}

		/**
		 * The list is built once and kept; later calls return the same array and ignore the query.
		 */
		public DMiComposite[] getComposites(DMQuery query) {
			if(null == composites)
			{
				ArrayList<DMiComposite> comps = new ArrayList<DMiComposite>();
				for(DMObject img : imageObjects)
				{
					DMComposite[] comArray = img.getComposites() ;
					for(DMComposite c : comArray)
					{
						comps.add(c.getPeer());
					}
				}
				composites=comps.toArray(new DMiComposite[0]) ;
			}
			return composites;
		}

		public String getID() {
			if(ID == null)
			{
				// The counter is appended as text: a parent ID of "5" gives "51000" for the first
				// phase to ask and "51001" for the next. Each phase keeps its ID after the first
				// call.
				ID = parentSeries.getID() + id ;
				id++ ;
			}
			return ID;
		}

		public DMiImage[] getImages(DMTag[] tags) {
			ArrayList<DMiImage> dmi = new ArrayList<DMiImage>();
			
			for(DMObject img : imageObjects)
			{
				DMImage[] imgs = img.getImages(tags);
				for(DMImage di : imgs){
					dmi.add(di.getPeer());
				}
			}
			return dmi.toArray(new DMiImage[0]);
		}

		public int getLock() {
			return parentSeries.getLock();
		}

		public int getNumberOfComposites(DMQuery query) {
			// Counts the cache that getComposites fills, filling it first if it is still empty.
			return getComposites(query).length;
		}

		public int getNumberOfRelated(String ieType, DMQuery query) {
			if("image".equals(ieType))
			{
				// Counts the images directly instead of building the peer array that getRelated
				// makes.
				return imageObjects.length ;
			}
			else
				{
				DMiObject[] related = getRelated(ieType, query);
				return related.length;
			}
		}

		public BufferedImage[] getPixelData(DMTag[] tags) {
			ArrayList<BufferedImage> bufimg = new ArrayList<BufferedImage>();
			for( DMObject img : imageObjects )
			{
				BufferedImage[] bis = img.getPixelData(tags);
				for(BufferedImage bi : bis){
					bufimg.add(bi);
				}
			}
			return bufimg.toArray(new BufferedImage[0]);
		}

		/**
		 * Only "image" is answered from this phase; other types go to the parent series as if
		 * asked of it.
		 */
		public DMiObject[] getRelated(String ieType, DMQuery query) {
			if( "image".equals(ieType))
			{
				ArrayList<DMiObject> dmio = new ArrayList<DMiObject>() ;
				for( DMObject img : imageObjects)
					dmio.add(img.getPeer());
				
				return dmio.toArray(new DMiObject[0]);
				
			}
			else
				return parentSeries.getPeer().getRelated(ieType, query);

		}

		public void getRelated(String ieType, DMQuery query,
				DMiObjectReceiver receiver) {
			parentSeries.getPeer().getRelated(ieType, query, receiver);
			
		}

		public DMTag[] getTags() {
			return parentSeries.getPeer().getTags();
		}

		/**
		 * Reports the type "series", so callers handle the phase like a series.
		 */
		public String getType() {
			return "series";
		}

		/**
		 * Tag values come from the first image only.
		 */
		public Object getValue(DMTag tag) {
			return imageObjects[0].getValue(tag);
		}

		public void getValues(DMElement[] elements) {
			imageObjects[0].getValues(elements);
		}

		public void setLock(int lockType) {
			parentSeries.setLock(lockType);
			
		}

		public void setValues(DMElement[] elements) {
			
		}
		
	}
}
