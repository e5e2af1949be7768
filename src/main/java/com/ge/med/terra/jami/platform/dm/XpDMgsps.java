/*
 * Builds and reads DICOM grayscale softcopy presentation state objects for a set of displayed
 * images. Writing starts in a constructor, which calls init. init seeds a GSPSComposite either
 * from the first image, through the nested adapter, or from a given DMObject.
 * fillPresentationState then copies the displayed area, annotations, rotation and flip, VOI
 * windows, presentation LUT and shutter from an XpCPI into that composite, and getGSPS serializes
 * it as a stream. Reading runs the other way in the static getCPI, which parses a stream with one
 * shared static parser and rebuilds an XpCPI from the same modules; the static element holders are
 * reused as scratch buffers by every lookup.
 */
package com.ge.med.terra.jami.platform.dm;

import com.ge.med.idc.XjDicomObject;
import com.ge.med.idc.XjTagValue;
import com.ge.med.terra.jami.XpCPI;
import com.ge.med.terra.jami.XpDicomElement;
import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImageViewport;
import com.ge.med.terra.jami.XpLog;
import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.XpPropertiesManager;
import com.ge.med.terra.jami.XpViewport;
import com.ge.med.terra.jami.capable.CPICapable;
import com.ge.med.terra.tap.dm.DMImage;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMTag;
import com.ge.med.terra.tap.dm.peer.DMiSequence;
import com.ge.med.terra.tap.util.dicom.DicomComposite;
import com.ge.med.terra.tap.util.dicom.DicomData;
import com.ge.med.terra.tap.util.dicom.GSPSComposite;
import com.ge.med.terra.tap.util.dicom.dicomParser;
import com.ge.med.terra.tap.util.dicom.tagValue;

import java.awt.Dimension;
import java.awt.geom.Point2D;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Each instance owns one composite, filled once at construction; later getGSPS calls only override
 * existing tags and serialize it.
 */
public class XpDMgsps
	{
		/**
		 * Debug logging is on when the property jami.gsps.debug exists at all, whatever its value;
		 * setDebug changes it for every instance, since it is static.
		 */
		private static boolean debug = (XpPropertiesManager.getProperty("jami.gsps.debug") != null);
		/**
		 * One parser is shared by all getCPI calls, which clear it before and after use, so two
		 * parses must not run at the same time.
		 */
		private static dicomParser theDP = new dicomParser();
		
		/**
		 * These static elements serve as request-and-result holders: getValue on an image writes
		 * the found value into the element's value field, which the caller reads right away,
		 * before another lookup overwrites it.
		 */
		private static XpDicomElement seriesNo = new XpDicomElement(0x0020, 0x0011);
		private static XpDicomElement imageNo = new XpDicomElement(0x0020, 0x0013);
		private static XpDicomElement sopCUID = new XpDicomElement(0x0008, 0x0016);
		private static XpDicomElement sopUID = new XpDicomElement(0x0008, 0x0018);
		private static XpDicomElement seriesInstUID = new XpDicomElement(0x0020, 0x000E);
		/**
		 * Unlike the holders above, this one is per instance; fillPresentationState reads it once
		 * to decide whether procedure step references are written.
		 */
		private XpDicomElement ppsInfo = new XpDicomElement(0x0008, 0x1111);
		
		/**
		 * Target of every setValue helper; it is created in init and replaced nowhere else.
		 */
		private GSPSComposite dmc = null;
		

		/**
		 * The viewport must also implement CPICapable, or the cast throws ClassCastException; the
		 * composite is seeded from the viewport's first image.
		 */
		public XpDMgsps(XpViewport vp)
			{
				init(vp.getImages(), ((CPICapable)vp).getCPI(), null);
			}


		/**
		 * With obj null the composite is seeded from xpi[0]; otherwise obj supplies the base
		 * values and the series instance UID.
		 */
		public XpDMgsps(XpMedicalImage[] xpi, XpCPI cpi, DMObject obj)
			{
				init(xpi, cpi, obj);
			}


		public XpDMgsps(XpViewport vp, DMObject obj)
			{
				init(vp.getImages(), ((CPICapable)vp).getCPI(), obj);
			}


		/**
		 * The composite must be filled before fillPresentationState, which reads back its series
		 * instance UID and series number for the procedure step items. xpi needs at least one
		 * element in both paths, because fillPresentationState reads xpi[0].
		 */
		private void init(XpMedicalImage[] xpi, XpCPI cpi, DMObject obj)
			{
				dmc = new GSPSComposite();
				
				if (null == obj)
					{
						// The adapter lets the composite pull any tag from the image on demand.
						GSPSDicomObject gdo = new GSPSDicomObject(xpi[0]); 					
						dmc.fill(gdo);
					}
				else
					{
						dmc.fill(obj);
					}
				fillPresentationState(xpi, cpi, obj);
			}

		
		public static void setDebug(boolean b)
			{
				debug = b;
			}
		
		/**
		 * This form sets a single attribute; the overload taking an index writes a DicomData as
		 * item idx of a sequence.
		 */
		private void setValue(int group, int element, Object value)
			{
				dmc.setValue(group, element, value);
			}

		private void setValue(int group, int element, int idx, DicomData dd)
			{
				dmc.setValue(group, element, idx, dd);
			}
		
		private void setDateValue(int group, int element, Date d)
		{
			dmc.setDateValue(group, element, d);
						
		}
		private void setTimeValue(int group, int element, Date d)
		{
			dmc.setTimeValue(group, element, d);
			
		}		
		
		/**
		 * Serializes the composite as it stands when called, so overrides made earlier through
		 * getGSPS(XpDicomElement[]) are included.
		 */
		public InputStream getGSPS()
			{
				return dmc.getInputStream(false, DicomComposite.TS_ELE);
			}


		/**
		 * Only tags that already hold a value in the composite are replaced, so an element for a
		 * tag the composite lacks is skipped silently and no attribute is added. The replacements
		 * stay in the composite for later calls.
		 */
		public InputStream getGSPS(XpDicomElement[] dd)
			{
				for (int i = 0; i < dd.length; i++)
					{
						if (dmc.getValue(dd[i].group, dd[i].element) != null)
							{
								setValue(dd[i].group, dd[i].element, dd[i].value);
							}
					}
					
				return getGSPS();
			}


		/**
		 * Linear search by group and element that returns the first match, or null; the result
		 * does not depend on the sort done in getCPI.
		 */
		private static tagValue getTagValue(tagValue[] taglist, int g, int e)
			{
				for (int i = 0; i < taglist.length; i++)
					{
						if (taglist[i].group == g && taglist[i].element == e)
							{
								return taglist[i];
							}
					}
				
				return null;
			}


		/**
		 * Splits a DICOM multi-valued string at backslashes, e.g. "0.5\0.25" gives {"0.5",
		 * "0.25"}. StringTokenizer drops empty tokens, and a string with no tokens yields null
		 * rather than an empty array.
		 */
		private static String[] getStringVals(String s)
			{
				List ll = new ArrayList();
				StringTokenizer st = new StringTokenizer(s, "\\");
				
				while (st.hasMoreTokens())
					{
						ll.add(st.nextToken());
					}
				
				int iSize = ll.size();
				
				if (iSize <= 0)
					return null;
				
				String[] retString = new String[iSize];
				
				for (int i = 0; i < iSize; i++)
					{
						retString[i] = (String)ll.get(i);
					}
				
				return retString;
			}


		public static String[] getSOPInstanceUids(InputStream is)
			{
				return null;
			}

		
		/**
		 * Parses the stream into a fresh XpCPI and returns it, or returns null when the parser
		 * reports FileNotFoundException. Each module is read only if its tag was found, so absent
		 * modules leave the CPI's defaults untouched.
		 */
		public static XpCPI getCPI(InputStream is)
			{
				XpCPI cpi = new XpCPI();
				
				if (debug)
					{
						XpLog.logger().info("-----------------PARSING GSPS object------------------");
					}
				
				try
					{
						// Clearing first discards any state left in the shared parser by an
						// earlier parse.
						theDP.clearFile();
						theDP.setFile(is);
					}
				catch (FileNotFoundException e)
					{
						System.err.println("ERROR OPENING FILE...");
						return null;
					}
				
				// Only these 17 top-level attributes are requested from the parser; sequences come
				// back as nested Object arrays whose items hold tagValue entries.
				tagValue[] tagList = new tagValue[17];
				
				tagList[0] = new tagValue(0x0018, 0x1600); // shutter shape
				tagList[1] = new tagValue(0x0018, 0x1602); // shutter left vertical edge
				tagList[2] = new tagValue(0x0018, 0x1604); // shutter right vertical edge
				tagList[3] = new tagValue(0x0018, 0x1606); // shutter upper horizontal edge
				tagList[4] = new tagValue(0x0018, 0x1608); // shutter lower horizontal edge
				tagList[5] = new tagValue(0x0018, 0x1610); // circular shutter center
				tagList[6] = new tagValue(0x0018, 0x1612); // circular shutter radius
				tagList[7] = new tagValue(0x0018, 0x1620); // polygonal shutter vertices
				tagList[8] = new tagValue(0x0018, 0x1622); // shutter presentation value
				tagList[9] = new tagValue(0x0028, 0x3110); // softcopy VOI LUT sequence
				tagList[10] = new tagValue(0x0070, 0x0001); // graphic annotation sequence
				tagList[11] = new tagValue(0x0070, 0x0041); // horizontal flip
				tagList[12] = new tagValue(0x0070, 0x0042); // rotation
				tagList[13] = new tagValue(0x0070, 0x005A); // displayed area selection sequence
				tagList[14] = new tagValue(0x0070, 0x0060); // graphic layer sequence
				tagList[15] = new tagValue(0x2050, 0x0010); // presentation LUT sequence
				tagList[16] = new tagValue(0x2050, 0x0020); // presentation LUT shape
					
				// The sort needs tagValue to be comparable; the lookups below use getTagValue,
				// which scans the whole array.
				Arrays.sort(tagList);
				theDP.fill(tagList);
				
				if (debug)
					{
						for (int i = 0; i < tagList.length; i++)
							{
								XpLog.logger().info("tagValue[" + i + "]=" + tagList[i].value);
							}
					}
				
				tagValue tv = null;
				
				// getDisplayedArea returns the CPI's own list, so items added here end up in the
				// returned CPI.
				List dareaList = cpi.getDisplayedArea();
				Object[] sq = null;
				
				tv = getTagValue(tagList, 0x0070, 0x005A);
				if (tv != null)
					{
						sq = (Object[])tv.value;
					}
				
				if (sq != null)
					{
						if (debug)
							{
								XpLog.logger().info("READ GSPS: ** DISPLAYED AREA MODULE ** [" + sq.length + "]");
							}
						//READ the Displayed Area Module
						for (int daloop = 0; daloop < sq.length; daloop++)
							{
								// Each sequence item becomes one DisplayedArea, added before its
								// fields are read, so even an item with no recognized tags yields
								// an entry.
								Object[] sqitem = (Object[])sq[daloop];
								XpCPI.DisplayedArea da = new XpCPI.DisplayedArea();
								dareaList.add(da);
								
								for (int dai = 0; dai < sqitem.length; dai++)
									{
										tv = (tagValue)sqitem[dai];
										Object[] tmpSq;
										
										// Tags this if-else chain does not match are ignored.
										if (tv.group == 0x0008 && tv.element == 0x1140)
											{
												// Referenced Image Sequence
												tmpSq = (Object[])tv.value;
												
												for (int asi = 0; asi < tmpSq.length; asi++)
													{
														Object[] attribSq = (Object[])tmpSq[asi];
														// One GSPSFrame per referenced image item; a missing
														// class, instance or frame tag leaves that field of
														// the frame at its default.
														XpCPI.GSPSFrame frm = new XpCPI.GSPSFrame();
														
														for (int tvi = 0; tvi < attribSq.length; tvi++)
															{
																tagValue tmptv = (tagValue)attribSq[tvi];
																
																if (tmptv.group == 0x0008 && tmptv.element == 0x1150)
																	{ // ReferencedSOPClassUID
																		frm.SOPClassUID = tmptv.value + "";
																	}
																else if (tmptv.group == 0x0008 && tmptv.element == 0x1155)
																	{ // Referenced SOP Instance
																		frm.SOPInstanceUID = tmptv.value + "";
																	}
																else if (tmptv.group == 0x0008 && tmptv.element == 0x1160)
																	{ // Referenced Frame Number
																		// The frame number is parsed from its text form, so
																		// a non-numeric value throws NumberFormatException
																		// out of getCPI.
																		frm.ReferencedFrameNum = new Integer(tmptv.value + "");
																	}
															}
														
														da.refImgSequence.add(frm);
													}
											}
										else if (tv.group == 0x0070 && tv.element == 0x0052)
											{
												// The top-left displayed corner arrives as an
												// Integer pair (x, y) and is widened to double.
												Integer[] tmpiiArr = (Integer[])tv.value;
												double tmpx, tmpy;
												tmpx = (double)(tmpiiArr[0].intValue());
												tmpy = (double)(tmpiiArr[1].intValue());
												da.tlDisplay.setLocation(tmpx, tmpy);
												if (debug)
													{
														XpLog.logger().info("READ GSPS: " + daloop + " TLHC=" + da.tlDisplay);
													}
											}
										else if (tv.group == 0x0070 && tv.element == 0x0053)
											{
												Integer[] tmpiiArr = (Integer[])tv.value;
												double tmpx, tmpy;
												tmpx = (double)(tmpiiArr[0].intValue());
												tmpy = (double)(tmpiiArr[1].intValue());
												da.brDisplay.setLocation(tmpx, tmpy);
												if (debug)
													{
														XpLog.logger().info("READ GSPS: " + daloop + " BRHC=" + da.brDisplay);
													}
											}
										else if (tv.group == 0x0070 && tv.element == 0x0100)
											{
												// The presentation size mode is kept as raw text.
												da.presSize = tv.value + "";
											}
										else if (tv.group == 0x0070 && tv.element == 0x0101)
											{
												// Pixel spacing is a two-valued string, e.g.
												// "0.3\0.3" sets presPixelSpacing to (0.3, 0.3).
												String[] ttmp = getStringVals(tv.value + "");
												double px = new Double(ttmp[0]).doubleValue();
												double py = new Double(ttmp[1]).doubleValue();
												da.presPixelSpacing.setLocation(px, py);
											}
										else if (tv.group == 0x0070 && tv.element == 0x0102)
											{
												String[] ttmp = getStringVals(tv.value + "");
												double px = new Double(ttmp[0]).doubleValue();
												double py = new Double(ttmp[1]).doubleValue();
												da.presPixelAspectRatio.setLocation(px, py);
											}
										else if (tv.group == 0x0070 && tv.element == 0x0103)
											{
												// Magnification is a single number, e.g. "2.0" sets
												// pixelMagnificationRatio to 2.0.
												double py = new Double(tv.value + "").doubleValue();
												da.pixelMagnificationRatio = py;
												if (debug)
													{
														XpLog.logger().info("READ GSPS: **" + " " + daloop + " zoom=" + py);
													}
												
											}
									}
								if (debug)
									{
										XpLog.logger().info("----------");
									}
							}
						if (debug)
							{
								XpLog.logger().info("---------------------------------------------");
							}
					}
				
				// sq is reset so that, when this module's tag is missing, the previous module's
				// sequence is not read as this one.
				sq = null;
				
				//READ the Graphic Annotation Module
				List grxAnnoList = cpi.getGraphicAnnotation();
				tv = getTagValue(tagList, 0x0070, 0x0001);
				if (tv != null)
					{
						sq = (Object[])tv.value;
					}
				
				if (sq != null)
					{
						if (debug)
							{
								XpLog.logger().info("READ GSPS: ** GRAPHIC ANNOTATION MODULE **");
							}
						// Every annotation read in this call shares this one layer object, so the
						// layer description from the last item that carries 0070,0002 is what all
						// of them see.
						XpCPI.GraphicLayer grx = new XpCPI.GraphicLayer("ROI layer");
						// there is no grx data in the CPI besides the structure itself. so the grx descr is specified here.
						for (int sqloop = 0; sqloop < sq.length; sqloop++)
							{
								// make a new grx aNNO structure
								Object[] sqitem = (Object[])sq[sqloop];
								XpCPI.GraphicAnnotation gannot = new XpCPI.GraphicAnnotation(grx);
								
								grxAnnoList.add(gannot);
								
								for (int gai = 0; gai < sqitem.length; gai++)
									{
										tv = (tagValue)sqitem[gai];
										
										Object[] tmpSq;
										
										if (tv.group == 0x0008 && tv.element == 0x1140)
											{
												// Referenced Image Sequence
												tmpSq = (Object[])tv.value;
												
												for (int asi = 0; asi < tmpSq.length; asi++)
													{
														Object[] attribSq = (Object[])tmpSq[asi];
														XpCPI.GSPSFrame frm = new XpCPI.GSPSFrame();
														
														for (int tvi = 0; tvi < attribSq.length; tvi++)
															{
																tagValue tmptv = (tagValue)attribSq[tvi];
																
																if (tmptv.group == 0x0008 && tmptv.element == 0x1150)
																	{ // ReferencedSOPClassUID
																		frm.SOPClassUID = tmptv.value + "";
																	}
																else if (tmptv.group == 0x0008 && tmptv.element == 0x1155)
																	{ // Referenced SOP Instance
																		frm.SOPInstanceUID = tmptv.value + "";
																	}
																else if (tmptv.group == 0x0008 && tmptv.element == 0x1160)
																	{ // Referenced Frame Number
																		frm.ReferencedFrameNum = new Integer(tmptv.value + "");
																	}
															}
														
														gannot.refImgSequence.add(frm);
													}
											}
										else if (tv.group == 0x0070 && tv.element == 0x0002)
											{ // Graphic Layer
												gannot.grxLayer.layerDescription = tv.value + "";
											}
										else if (tv.group == 0x0070 && tv.element == 0x0008)
											{ // Text Object Sequence
												tmpSq = (Object[])tv.value;
												
												for (int tsqi = 0; tsqi < tmpSq.length; tsqi++)
													{
														Object[] tmpTSQ = (Object[])tmpSq[tsqi];
														XpCPI.TextObject tobj = new XpCPI.TextObject();
														gannot.textSequence.add(tobj);
														
														// Corners are collected first and the rectangle is
														// built only after the whole item is read, since the
														// two corner tags can come in any order.
														double fx1 = 0.0, fy1 = 0.0, fx2 = 0.0, fy2 = 0.0;
														boolean bcnr1 = false, bcnr2 = false;
														
														for (int txsq = 0; txsq < tmpTSQ.length; txsq++)
															{
																tagValue tmptv = (tagValue)tmpTSQ[txsq];
																if (tmptv.group == 0x0070 && tmptv.element == 0x0003)
																	{ // Bounding Box Annotation Units
																		String tmps = tmptv.value + "";
																		// Only PIXEL and DISPLAY are mapped, to 0 and 3 as
																		// getGrxUnits expects on write; any other text
																		// leaves the default units.
																		if (tmps.equals("PIXEL"))
																			{
																				tobj.bboxUnits = 0; // PIXEL
																			}
																		else if (tmps.equals("DISPLAY"))
																			{
																				tobj.bboxUnits = 3; // DISPLAY
																			}
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0004)
																	{ // Anchor Point Annotation Units
																		String tmps = tmptv.value + "";
																		if (tmps.equals("PIXEL"))
																			{
																				tobj.anchorUnits = 0; // PIXEL
																			}
																		else if (tmps.equals("DISPLAY"))
																			{
																				tobj.anchorUnits = 3; // DISPLAY
																			}
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0006)
																	{ // Unformatted Text Value
																		tobj.textValue = tmptv.value + "";
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0010)
																	{ // Bounding Box Top Left Hand Corner
																		bcnr1 = true;
																		Float[] ttmp = (Float[])tmptv.value;
																		fx1 = ttmp[0].floatValue();
																		fy1 = ttmp[1].floatValue();
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0011)
																	{ // Bounding Box Bottom Right Hand Corner
																		bcnr2 = true;
																		Float[] ttmp = (Float[])tmptv.value;
																		fx2 = ttmp[0].floatValue();
																		fy2 = ttmp[1].floatValue();
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0012)
																	{ // Bounding Box Text Horizontal Justification
																		tobj.bboxJustification = tmptv.value + "";
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0014)
																	{ // Anchor Point
																		Float[] ttmp = (Float[])tmptv.value;
																		tobj.anchorPoint.setLocation(ttmp[0].floatValue(), ttmp[1].floatValue());
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0015)
																	{ // Anchor Point Visibility
																		String ttmp = tmptv.value + "";
																		// Visibility is true only for exactly "Y"; anything
																		// else, including lowercase, reads as false.
																		tobj.anchorVisibility = ttmp.equals("Y");
																		if (debug)
																			{
																				XpLog.logger().info("GSPS: Anchor Visibility -- " + tobj.anchorVisibility + " [" + ttmp + "]");
																			}
																	}
															}
														
														// If bboxCorners specified - calculate height/width
														if (bcnr1 && bcnr2)
															{
																// Width and height are absolute differences, and the
																// origin is always the first corner: top-left (10,
																// 20) with bottom-right (50, 5) gives origin (10,
																// 20), width 40 and height 15.
																double bbWid = Math.abs(fx2 - fx1);
																double bbHei = Math.abs(fy2 - fy1);
																
																tobj.boundingBox.setRect(fx1, fy1, bbWid, bbHei);
															}
													}//end of text item
											}
										else if (tv.group == 0x0070 && tv.element == 0x0009)
											{ // Graphic Object Sequence
												tmpSq = (Object[])tv.value;
												
												for (int gsqi = 0; gsqi < tmpSq.length; gsqi++)
													{
														Object[] tmpTSQ = (Object[])tmpSq[gsqi];
														XpCPI.GraphicObject gobj = new XpCPI.GraphicObject();
														gannot.graphicSequence.add(gobj);
														// dscount keeps the declared point count, but the
														// points themselves are taken from the data tag.
														int dscount = -1;
														
														for (int txsq = 0; txsq < tmpTSQ.length; txsq++)
															{
																tagValue tmptv = (tagValue)tmpTSQ[txsq];
																if (tmptv.group == 0x0070 && tmptv.element == 0x0005)
																	{ // Graphic Annotation Units
																		String tmps = tmptv.value + "";
																		if (tmps.equals("PIXEL"))
																			{
																				gobj.graphicUnits = 0; //PIXEL
																			}
																		else if (tmps.equals("DISPLAY"))
																			{
																				gobj.graphicUnits = 3; //DISPLAY
																			}
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0020)
																	{ // Graphic Dimensionality
																		gobj.graphicDim = new Integer(tmptv.value + "");
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0021)
																	{ // # of Graphic Data
																		dscount = new Integer(tmptv.value + "").intValue();
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0022)
																	{ // Graphic Data - point count taken from the data length
																		Float[] ttmp = (Float[])tmptv.value;
																		int vcount = ttmp.length / 2;
																		// Values are consumed as (x, y) pairs, and an odd
																		// trailing value is dropped, e.g. seven floats give
																		// three points.
																		for (int x = 0; x < vcount; x++)
																			{
																				Point2D.Double pd = new Point2D.Double((double)ttmp[2 * x].floatValue(), (double)ttmp[2 * x + 1].floatValue());
																				gobj.graphicData.add(pd);
																			}
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0023)
																	{ // GraphicType
																		gobj.graphicType = tmptv.value + "";
																	}
																else if (tmptv.group == 0x0070 && tmptv.element == 0x0024)
																	{ // Graphic Filled
																		String ttmp = tmptv.value + "";
																		// Filled is true only for exactly "Y".
																		gobj.filled = ttmp.equals("Y");
																	}
															}
													}//end of graphic item
											}
									}
							}
						
						if (debug)
							{
								XpLog.logger().info("---------------------------------------------");
							}
					}
				
				tv = null;
				sq = null;
				
				// Rotation and flip are written into the CPI's own spatial transformation object.
				XpCPI.SpatialTransformation st = cpi.getSpatialTransformation();
				
				tv = getTagValue(tagList, 0x0070, 0x0041);
				
				if (tv != null && tv.value != null)
					{
						String s = tv.value + "";
						
						// Unlike the other Y/N flags, flip is compared case-insensitively.
						st.flipHorizontal = s.toUpperCase().equals("Y");
						
						if (debug)
							{
								XpLog.logger().info("READ GSPS: Flip    : " + s);
							}
					}
				
				tv = getTagValue(tagList, 0x0070, 0x0042);
				
				if (tv != null && tv.value != null)
					{
						String s = tv.value + "";
						
						if (debug)
							{
								XpLog.logger().info("READ GSPS: Rotation: " + s);
							}
						
						// The value is whole degrees, e.g. "90". It is parsed as an int, so a
						// decimal string throws NumberFormatException. It is then converted to
						// radians, the unit fillPresentationState converts back from.
						st.angle = Integer.parseInt(s);
						st.angle = Math.toRadians(st.angle);
					}
				
				sq = null;
				tv = null;
				
				//READ the SoftcopyVOI Module
				List sVoiLutList = cpi.getSoftcopyVoiLut();
				
				tv = getTagValue(tagList, 0x0028, 0x3110);
				if (tv != null)
					{
						sq = (Object[])tv.value;
					}
				
				if (sq != null)
					{
						if (debug)
							{
								XpLog.logger().info("READ GSPS: ** SOFTCOPY VOI LUT MODULE **");
							}
						
						for (int sqloop = 0; sqloop < sq.length; sqloop++)
							{
								Object[] sqitem = (Object[])sq[sqloop];
								// Each VOI item becomes one SoftcopyVoiLut; window center and
								// width are read independently, and either one alone sets
								// wwwlSpecified.
								XpCPI.SoftcopyVoiLut slut = new XpCPI.SoftcopyVoiLut();
								sVoiLutList.add(slut);
								
								for (int vli = 0; vli < sqitem.length; vli++)
									{
										tv = (tagValue)sqitem[vli];
										
										Object[] tmpSq;
										
										if (tv.group == 0x0008 && tv.element == 0x1140)
											{
												// Referenced Image Sequence
												tmpSq = (Object[])tv.value;
												
												for (int asi = 0; asi < tmpSq.length; asi++)
													{
														Object[] attribSq = (Object[])tmpSq[asi];
														XpCPI.GSPSFrame frm = new XpCPI.GSPSFrame();
														
														for (int tvi = 0; tvi < attribSq.length; tvi++)
															{
																tagValue tmptv = (tagValue)attribSq[tvi];
																
																if (tmptv.group == 0x0008 && tmptv.element == 0x1150)
																	{ // ReferencedSOPClassUID
																		frm.SOPClassUID = tmptv.value + "";
																	}
																else if (tmptv.group == 0x0008 && tmptv.element == 0x1155)
																	{ // Referenced SOP Instance
																		frm.SOPInstanceUID = tmptv.value + "";
																	}
																else if (tmptv.group == 0x0008 && tmptv.element == 0x1160)
																	{ // Referenced Frame Number
																		frm.ReferencedFrameNum = new Integer(tmptv.value + "");
																	}
															}
														
														slut.refImgSequence.add(frm);
													}
											}
										else if (tv.group == 0x0028 && tv.element == 0x3010)
											{
												//VOI LUT sequence (don't output).
											}
										else if (tv.group == 0x0028 && tv.element == 0x1050)
											{
												// VOI window center
												slut.windowCenter = new Double(tv.value + "");
												slut.wwwlSpecified = true;
												if (debug)
													{
														XpLog.logger().info("*** " + sqloop + " wl=" + slut.windowCenter);
													}
											}
										else if (tv.group == 0x0028 && tv.element == 0x1051)
											{
												// VOI window width
												slut.windowWidth = new Double(tv.value + "");
												slut.wwwlSpecified = true;
												if (debug)
													{
														XpLog.logger().info("*** " + sqloop + " ww=" + slut.windowWidth);
													}
											}
										else if (tv.group == 0x0028 && tv.element == 0x1055)
											{
												// WWWL Explanation
												slut.wwwlExplanation = tv.value + "";
											}
									}//vi
							}//sqloop
						if (debug)
							{
								XpLog.logger().info("---------------------------------------------");
							}
					}
				
				///PL SQ
				XpCPI.SoftcopyPresentationLut lut = cpi.getSoftcopyPresentationLut();
				// lut is the CPI's single presentation LUT object, filled in place, so when the
				// sequence has several items only the last item's values remain.
				sq = null;
				tv = getTagValue(tagList, 0x2050, 0x0010);
				
				if (tv != null)
					{
						sq = (Object[])tv.value;
						
						if (sq != null)
							{
								if (debug)
									{
										XpLog.logger().info("READ GSPS: ** SOFTCOPY PRESENTATION MODULE **");
									}
								
								for (int sqloop = 0; sqloop < sq.length; sqloop++)
									{
										Object[] sqitem = (Object[])sq[sqloop];
										
										for (int sqii = 0; sqii < sqitem.length; sqii++)
											{
												tv = (tagValue)sqitem[sqii];
												if (tv.group == 0x2050 && tv.element == 0x0010)
													{
														//Presentation LUT Sequence
														//this is just a wrapper tag - ignore it.
													}
												else if (tv.group == 0x0028 && tv.element == 0x3002)
													{
														//Lut Descriptor
														lut.lutDescriptor = (Integer[])tv.value;
													}
												else if (tv.group == 0x0028 && tv.element == 0x3003)
													{
														//Lut Explanation
														lut.lutExplanation = tv.value + "";
													}
												else if (tv.group == 0x0028 && tv.element == 0x3006)
													{
														//Lut Data
														lut.lutData = (Integer[])tv.value;
													}
											}
									} //sqloop
							}
					}
				
				// PLUT shape
				tv = getTagValue(tagList, 0x2050, 0x0020);
				if (tv != null && tv.value != null)
					{
						String tmps = tv.value + "";
						if (debug)
							{
								XpLog.logger().info("READ GSPS: pLutShape - " + tmps);
							}
						// The shape is stored as raw text whether or not LUT data was present.
						lut.pLutShape = tmps;
					}
				
				tv = null;
				// A shutter is stored in slot 0 only when a shape is present. Its edge, center and
				// vertex tags are read only for the matching shape and are ignored otherwise.
				tv = getTagValue(tagList, 0x0018, 0x1600);
				String shapeType = null;
				
				if (tv != null && tv.value != null)
					{
						XpCPI.DisplayShutter ds = new XpCPI.DisplayShutter();
						cpi.setDisplayShutter(ds, 0);
						
						ds.shutterShape = tv.value + "";
						
						if (ds.shutterShape.equals("RECTANGULAR"))
							{
								tv = null;
								// Missing edges default to 0. Left and right give x and upper and
								// lower give y, e.g. edges 10, 500, 20 and 400 give corners (10,
								// 20) and (500, 400).
								double x1 = 0.0, y1 = 0.0, x2 = 0.0, y2 = 0.0;
								
								tv = getTagValue(tagList, 0x0018, 0x1602);
								if (tv != null && tv.value != null)
									{
										x1 = new Double(tv.value + "").doubleValue();
									}
								
								tv = null;
								tv = getTagValue(tagList, 0x0018, 0x1604);
								if (tv != null && tv.value != null)
									{
										x2 = new Double(tv.value + "").doubleValue();
									}
								
								tv = null;
								tv = getTagValue(tagList, 0x0018, 0x1606);
								if (tv != null && tv.value != null)
									{
										y1 = new Double(tv.value + "").doubleValue();
									}
								
								tv = null;
								tv = getTagValue(tagList, 0x0018, 0x1608);
								if (tv != null && tv.value != null)
									{
										y2 = new Double(tv.value + "").doubleValue();
									}
								
								ds.rectULPoint.setLocation(x1, y1);
								ds.rectBRPoint.setLocation(x2, y2);
							}
						else if (ds.shutterShape.equals("CIRCULAR"))
							{
								tv = null;
								tv = getTagValue(tagList, 0x0018, 0x1610);
								if (tv != null && tv.value != null)
									{
										// The center is a two-valued string read in order into x,
										// then y.
										String[] str = getStringVals(tv.value + "");
										
										double x = new Double(str[0]).doubleValue();
										double y = new Double(str[1]).doubleValue();
										
										ds.circularCenter.setLocation(x, y);
									}
								
								tv = null;
								tv = getTagValue(tagList, 0x0018, 0x1612);
								if (tv != null && tv.value != null)
									{
										ds.circularRadius = new Double(tv.value + "").doubleValue();
									}
							}
						else if (ds.shutterShape.equals("POLYGONAL"))
							{
								tv = null;
								tv = getTagValue(tagList, 0x0018, 0x1620);
								// The vertex list is replaced even when the vertices tag is
								// absent, so a polygonal shutter always ends up with a list,
								// possibly an empty one.
								ds.polygonalVertices = new ArrayList();
								
								if (tv != null && tv.value != null)
									{
										String[] str = getStringVals(tv.value + "");
										
										for (int V = 0; V < str.length; V += 2)
											{
												double x = new Double(str[V]).doubleValue();
												double y = new Double(str[V + 1]).doubleValue();
												
												// Values come in pairs and each pair is stored
												// swapped, first value as y, so "10\20" stores the
												// point (20, 10). fillPresentationState swaps them
												// back on write, so a read-then-write keeps the
												// original order.
												Point2D.Double vt = new Point2D.Double(y, x); //xy transposed
												
												ds.polygonalVertices.add(vt);
											}
									}
							}
						
						tv = null;
						tv = getTagValue(tagList, 0x0018, 0x1622);
						if (tv != null && tv.value != null)
							{
								// The shutter presentation value is parsed as an Integer from its
								// text.
								ds.shutterPValue = new Integer(tv.value + "");
							}
					}
				
				// Releases the stream from the shared parser before returning, so the next getCPI
				// starts clean.
				theDP.clearFile();
				
				return cpi;
			}

		
		/**
		 * Truncates toward zero into two integer strings, e.g. (2.7, -1.5) gives {"2", "-1"}.
		 */
		private static String[] dicomPtIS(Point2D p)
			{
				int x, y;
				x = (int)p.getX();
				y = (int)p.getY();
				
				String[] ret = { x + "", y + "" };
				return ret;
			}

		
		/**
		 * Keeps the full double text, e.g. (0.5, 1.0) gives {"0.5", "1.0"}.
		 */
		private static String[] dicomPtDS(Point2D p)
			{ // same as dicomPtFD
				double x, y;
				x = p.getX();
				y = p.getY();
				
				String[] ret = { x + "", y + "" };
				return ret;
			}

		
		/**
		 * Narrows each coordinate to float, which can round large or very precise values.
		 */
		private static Float[] dicomPtJF(Point2D p)
			{
				Float[] f = new Float[2];
				f[0] = new Float((float)p.getX());
				f[1] = new Float((float)p.getY());
				
				return f;
			}

		
		/**
		 * Truncates toward zero like dicomPtIS, but yields Long objects.
		 */
		private static Long[] dicomPtJL(Point2D p)
			{
				Long[] l = new Long[2];
				l[0] = new Long((long)p.getX());
				l[1] = new Long((long)p.getY());
				
				return l;
			}
		
		
		/**
		 * Writes one referenced image item per frame, at indices 0, 1, 2 and so on, under
		 * 0008,1140 in dd; an empty list adds nothing. The frame number is added only for
		 * multi-frame input, so for single-frame images it is left out even when set.
		 */
		private static void fillRefImageSequence(DicomData dd, List<XpCPI.GSPSFrame> lst, boolean bl_mfSeries)
			{
				for (int xx = 0; xx < lst.size(); xx++)
					{
						XpCPI.GSPSFrame frm = lst.get(xx);
						DicomData ddi = new DicomData();
						
						ddi.setValue(0x0008, 0x1150, frm.SOPClassUID);
						ddi.setValue(0x0008, 0x1155, frm.SOPInstanceUID);
						
						// if multiframe add refFrameNum...
						if (bl_mfSeries)
							{
								ddi.setValue(0x0008, 0x1160, "" + frm.ReferencedFrameNum);
							}
						
						dd.setValue(0x0008, 0x1140, xx, ddi);
					}
			}


		/**
		 * Reverses the reader's mapping: 3 gives DISPLAY and every other byte, not just 0, gives
		 * PIXEL.
		 */
		private static String getGrxUnits(byte xi)
			{
				if (xi == 3)
					{
						return "DISPLAY";
					}
				// else - assume pixels: if(xi == 0)
				return "PIXEL";
			}


		/**
		 * Treats the images as frames of one object only when there are at least two and the first
		 * two report the same SOP instance UID; later images are not compared. The lookup goes
		 * through the shared sopUID holder and overwrites its value.
		 */
		private static boolean isMultiFrame(XpMedicalImage[] xpi)
			{
				boolean isMF = false;
				
				if (xpi.length > 1)
					{
						XpMedicalImage first = xpi[0];
						XpMedicalImage second = xpi[1];
						
						first.getValue(sopUID);
						String sUID = sopUID.value + "";
						
						second.getValue(sopUID);
						// The values are compared as strings, so two missing UIDs both become
						// "null" and count as equal.
						String eUID = sopUID.value + "";
						
						if (sUID.equals(eUID))
							{
								isMF = true;
							}
					}
				
				return isMF;
			}


		/**
		 * Copies the CPI into the composite one module at a time: referenced series, content
		 * label, procedure step references, displayed areas, annotations and layer, rotation and
		 * flip, VOI windows, presentation LUT and shutter. A null CPI leaves only the values
		 * seeded in init. Sequence items are written at their list index, so the CPI's list order
		 * becomes the item order.
		 */
		private void fillPresentationState(XpMedicalImage[] xpi, XpCPI cpi, DMObject patNames)
			{
				if (cpi == null)
					{
						return;
					}
				
				// this is the general procedure:
				//    1. get all images (xpi), samp one of them to gather the patient module
				//    2. for each module
				//			a. get info from CPI.
				//			b. get info from orig images as needed (patient module, etc)
				
				DicomData dd;                               // set of all values to output into GSPS
				// Reused for each bounding-box corner; both coordinates are set before every use.
				Point2D p = new Point2D.Double(); 		    // tmp point
				
				boolean bl_isMF = isMultiFrame(xpi);               // cache isMF bool, so don't have to test for sMF everywhere
				
				XpDicomObject origImage = xpi[0];        // first img - needed for patient module
				
				String tmps;
				
				dd = new DicomData();
				
				// One referenced image item per input image; for multi-frame input, the frame
				// number written is the array index as text, so the first entry gets "0".
				for (int xx = 0; xx < xpi.length; xx++)
					{
						DicomData ddx = new DicomData();
						xpi[xx].getValue(sopUID);
						xpi[xx].getValue(sopCUID);
						ddx.setValue(0x0008, 0x1150, sopCUID.value);
						ddx.setValue(0x0008, 0x1155, sopUID.value);
						if (bl_isMF)
							{
								ddx.setValue(0x0008, 0x1160, xx + "");
							}
						dd.setValue(0x0008, 0x1140, xx, ddx);
					}
				
				Object utmpi;
				
				// The series instance UID comes from the supplied object when one was given, and
				// otherwise from the first image.
				if (patNames == null)
					{
						origImage.getValue(seriesInstUID);
						utmpi = seriesInstUID.value;
					}
				else
					{
						utmpi = patNames.getValue(seriesInstUID.group, seriesInstUID.element);
					}
				
				dd.setValue(0x0020, 0x000E, utmpi);
				// The whole dd, holding the image items plus the series UID, becomes the single
				// item written under 0008,1115.
				setValue(0x0008, 0x1115, dd);
				
				dd = null;
				
				int iMin_instNo = Integer.MAX_VALUE;
				int iMax_instNo = Integer.MIN_VALUE;
				int iTmp_instNo;
				int iNumGoodInstNos = 0;
				String tmpS;
				
				// Collects the smallest and largest instance numbers. A blank instance number
				// counts as 0, and a non-numeric one throws NumberFormatException.
				for (int xx = 0; xx < xpi.length; xx++)
					{
						if (xpi[xx].getValue(imageNo) == 0)
							{
								iNumGoodInstNos++;
								iTmp_instNo = 0;
								tmpS = (imageNo.value + "").trim();
								if (tmpS.length() > 0)
									{
										iTmp_instNo = Integer.parseInt(tmpS);
									}
								if (iTmp_instNo < iMin_instNo)
									{
										iMin_instNo = iTmp_instNo;
									}
								if (iTmp_instNo > iMax_instNo)
									{
										iMax_instNo = iTmp_instNo;
									}
							}
						else
							{
								break; // stop at the first image without an instance number
							}
					}
				
				// Builds a short label, e.g. series 5 with instance numbers 3, 1 and 7 gives "SE 5
				// IM 1 TO 7". The IM part appears only when every image had an instance number,
				// and the label is empty when neither part applies.
				String sAnnot = "";
				
				if (origImage.getValue(seriesNo) == 0)
					{
						sAnnot += "SE " + seriesNo.value + " ";
					}
				
				if (iNumGoodInstNos == xpi.length)
					{
						sAnnot += "IM " + iMin_instNo + " TO " + iMax_instNo;
					}
				
				setValue(0x0070, 0x0081, sAnnot);
				
				// Procedure step references are suppressed only when the first image carries
				// 0008,1111 and either it is not a DMiSequence or its first item's referenced
				// instance UID is empty. When the image lacks the tag, the references are still
				// written.
				boolean disablePPS = false;
				if (origImage.getValue(ppsInfo) == 0)
					{
						if (ppsInfo.value != null && ppsInfo.value instanceof DMiSequence)
							{
								DMiSequence origppssq = (DMiSequence)ppsInfo.value;
								DMTag tmptag = new DMTag(0x0008, 0x1155);
								tmps = (String)origppssq.getItem(0).getValue(tmptag);
								if (tmps == null || tmps.length() == 0)
									{
										disablePPS = true;
									}
							}
						else
							{
								disablePPS = true;
							}
					}
				
				if (debug)
					{
						XpLog.logger().info("** disablePPS = " + disablePPS);
					}
				if (!disablePPS)
					{
						// The referenced instance UID is the composite's own series instance UID
						// as seeded in init, not a value from the source image's sequence.
						String ppsSeriesUID = (String)dmc.getValue(0x0020, 0x000E); // Series Instance UID
						dd = new DicomData();
						
						dd.setValue(0x0008, 0x1150, "1.2.840.10008.3.1.2.3.3"); // REferenced SOP Class UID
						if (debug)
							{
								XpLog.logger().info("XpDMgsps: Setting ppsUID to ====" + ppsSeriesUID);
							}
						dd.setValue(0x0008, 0x1155, ppsSeriesUID); // Referenced SOP Instance UID
						setValue(0x0008, 0x1111, dd);
						dd = null; // reuse 'dd' later on...
					
						// The series number is read back from the composite, and a missing one
						// writes an empty string; the 0040,0255 value that follows is always
						// written empty.
						Number iTmpVal = (Number)dmc.getValue(0x0020, 0x0011);
						if (iTmpVal == null)
							{
								tmps = "";
							}
						else
							{
								tmps = "" + iTmpVal;
							}
						setValue(0x0040, 0x0253, tmps);
						iTmpVal = null;
						tmps = "";
						setValue(0x0040, 0x0255, tmps);
						tmps = null;
						
						// Date and time both come from one Date, so they describe the same
						// instant.
						Date dtTmp = new Date();
						setDateValue(0x0040, 0x0244, dtTmp);
						setTimeValue(0x0040, 0x0245, dtTmp);
					
					}
				
				List grDA = cpi.getDisplayedArea(); //get the list of GR structs.
				
				// Each displayed area becomes item iGRcounter of 0070,005A, with its own
				// referenced images.
				for (int iGRcounter = 0; iGRcounter < grDA.size(); iGRcounter++)
					{
						XpCPI.DisplayedArea gr = (XpCPI.DisplayedArea)grDA.get(iGRcounter);
						List refImgs = gr.refImgSequence; // get the list of possible referenced image seq.
						
						dd = new DicomData();
						fillRefImageSequence(dd, refImgs, bl_isMF);
						
						if (debug)
							{
								XpLog.logger().info("WRITE GSPS: tl=" + gr.tlDisplay + "   br=" + gr.brDisplay);
							}
						
						// Corners are truncated to whole numbers by dicomPtJL, e.g. (10.9, 20.2)
						// writes (10, 20).
						dd.setValue(0x0070, 0x0052, dicomPtJL(gr.tlDisplay));
						dd.setValue(0x0070, 0x0053, dicomPtJL(gr.brDisplay));
						dd.setValue(0x0070, 0x0100, gr.presSize); // CS
						dd.setValue(0x0070, 0x0101, dicomPtDS(gr.presPixelSpacing)); // DS (xy)
						// The aspect ratio is left out when both parts are 0; otherwise it is
						// written truncated to integers, so (1.5, 1.0) becomes {"1", "1"}.
						if ((gr.presPixelAspectRatio.getX() != 0) || (gr.presPixelAspectRatio.getY() != 0))
							{
								dd.setValue(0x0070, 0x0102, dicomPtIS(gr.presPixelAspectRatio));
							}
						dd.setValue(0x0070, 0x0103, new Float(gr.pixelMagnificationRatio)); // 1 FL
						
						setValue(0x0070, 0x005A, iGRcounter, dd);
					}
				
				List grxAnnos = cpi.getGraphicAnnotation();
				
				// Each annotation becomes item itr of 0070,0001, holding its references, its layer
				// name, its text items under 0070,0008 and its graphic items under 0070,0009.
				for (int itr = 0; itr < grxAnnos.size(); itr++)
					{
						// loop for each grx structure
						XpCPI.GraphicAnnotation anno = (XpCPI.GraphicAnnotation)grxAnnos.get(itr);
						
						List refImgs = anno.refImgSequence; // get the list of possible referenced image seq.
						dd = new DicomData();
						fillRefImageSequence(dd, refImgs, bl_isMF);
						
						dd.setValue(0x0070, 0x0002, anno.grxLayer.layerDescription); // Grx Layer
						
						List tobj = anno.textSequence; //TEXT LOOP
						for (int tit = 0; tit < tobj.size(); tit++)
							{
								XpCPI.TextObject TxTmp = (XpCPI.TextObject)tobj.get(tit);
								DicomData tdd = new DicomData();
								tdd.setValue(0x0070, 0x0003, getGrxUnits(TxTmp.bboxUnits));
								tdd.setValue(0x0070, 0x0004, getGrxUnits(TxTmp.anchorUnits));
								tdd.setValue(0x0070, 0x0006, TxTmp.textValue);
								double tmpx, tmpy, tmpw, tmph;
								tmpx = TxTmp.boundingBox.getX();
								tmpy = TxTmp.boundingBox.getY();
								tmpw = TxTmp.boundingBox.getWidth();
								tmph = TxTmp.boundingBox.getHeight();
								// The corners are rebuilt from the rectangle: origin (10, 20) with
								// width 40 and height 15 writes top-left (10, 20) and bottom-right
								// (50, 35).
								p.setLocation(tmpx, tmpy);
								tdd.setValue(0x0070, 0x0010, dicomPtJF(p));
								p.setLocation(tmpx + tmpw, tmpy + tmph);
								tdd.setValue(0x0070, 0x0011, dicomPtJF(p));
								tdd.setValue(0x0070, 0x0012, TxTmp.bboxJustification); // Horizontal justification
								tdd.setValue(0x0070, 0x0014, dicomPtJF(TxTmp.anchorPoint));
								tmps = TxTmp.anchorVisibility ? "Y" : "N";
								if (debug)
									{
										XpLog.logger().info("GSPS: Anchor visibility -- " + tmps + "  [" + TxTmp.anchorVisibility + "]");
									}
								tdd.setValue(0x0070, 0x0015, tmps); // Anchor Visibility
								
								// done adding text item - add to all set of text...
								dd.setValue(0x0070, 0x0008, tit, tdd); //Text object sq.
							}
						
						List gobj = anno.graphicSequence; //GRAPHIC LOOP
						for (int git = 0; git < gobj.size(); git++)
							{
								XpCPI.GraphicObject GRTmp = (XpCPI.GraphicObject)gobj.get(git);
								DicomData gdd = new DicomData();
								gdd.setValue(0x0070, 0x0005, getGrxUnits(GRTmp.graphicUnits));
								gdd.setValue(0x0070, 0x0020, "" + GRTmp.graphicDim);
								// The count written is the actual number of points, not a dscount
								// value from an earlier read, so count and data always agree in
								// the output.
								gdd.setValue(0x0070, 0x0021, "" + GRTmp.graphicData.size());
								// make a Float array to output
								Float[] grDataTmp = new Float[(GRTmp.graphicData.size()) * 2];
								// Points are flattened as x0, y0, x1, y1 and so on, the layout the
								// reader unpacks.
								for (int irts = 0; irts < (GRTmp.graphicData.size()); irts++)
									{
										Point2D ptTmp = (Point2D)GRTmp.graphicData.get(irts);
										grDataTmp[irts * 2] = new Float(ptTmp.getX());
										grDataTmp[irts * 2 + 1] = new Float(ptTmp.getY());
									}
								gdd.setValue(0x0070, 0x0022, grDataTmp);
								grDataTmp = null;
								gdd.setValue(0x0070, 0x0023, GRTmp.graphicType);
								gdd.setValue(0x0070, 0x0024, GRTmp.filled ? "Y" : "N");
								
								// done adding graphic item - add to all set of graphic...
								dd.setValue(0x0070, 0x0009, git, gdd); //Graphic Object sq.
							}
						
						// done adding all text + graphic items - add this GRAPHIC ANNO to all anno's....
						setValue(0x0070, 0x0001, itr, dd); //Graphic annotation sq.
					}
				
				// A single graphic layer item is written, named after the first annotation's layer
				// description; its order and grayscale and color values are fixed.
				if (grxAnnos.size() > 0)
					{ // manufacturer mod...
						XpCPI.GraphicAnnotation anno = (XpCPI.GraphicAnnotation)grxAnnos.get(0);
						if (anno != null)
							{
								dd = new DicomData();
								dd.setValue(0x0070, 0x0002, anno.grxLayer.layerDescription); //GrxLayer
								dd.setValue(0x0070, 0x0062, "1"); //order
								dd.setValue(0x0070, 0x0066, "65535"); //recommendedGrayscale;					
								dd.setValue(0x0070, 0x0067, new Integer[] { new Integer(65535),
										                                    new Integer(65535),
										                                    new Integer(65535) });
								dd.setValue(0x0070, 0x0068, "GEHC Graphic Layer Module"); //label;						
								
								setValue(0x0070, 0x0060, 0, dd); //Graphic layer
							}
						
					}
				
				XpCPI.SpatialTransformation st = cpi.getSpatialTransformation();
				double spatialAngle = st.angle;
				dd = null;
				
				// normalize to a non-negative multiple of 90 degrees below 360
				for (spatialAngle = Math.toDegrees(st.angle); (spatialAngle < 0.0); spatialAngle += 360)
					{
						;
					}
				// The loop above lifts negative degrees into range, and this line cuts the value
				// down to a multiple of 90 below 360. For example, -90 becomes 270, which gives 3
				// × 90 = 270; 450 gives 5 % 4 = 1, so 90; and 100 is truncated to 90.
				spatialAngle = ((int)(spatialAngle / 90.0)) % 4 * 90;
				
				// Rotation and flip are written together, and only when there is a turn or a flip;
				// otherwise both tags stay as seeded.
				if ((spatialAngle != 0) || (st.flipHorizontal == true))
					{
						setValue(0x0070, 0x0042, "" + ((int)(spatialAngle)));
						tmps = st.flipHorizontal ? "Y" : "N";
						setValue(0x0070, 0x0041, tmps);
						if (debug)
							{
								XpLog.logger().info("WRITE GSPS: Saving angle=" + ((int)(spatialAngle)) + "  flip=" + tmps);
							}
					}
				
				List voiLUTs = cpi.getSoftcopyVoiLut();
				
				// Each VOI entry becomes item iSVcounter of 0028,3110; center, width and
				// explanation are written as text whether or not wwwlSpecified is set.
				for (int iSVcounter = 0; iSVcounter < voiLUTs.size(); iSVcounter++)
					{
						XpCPI.SoftcopyVoiLut vlut = (XpCPI.SoftcopyVoiLut)voiLUTs.get(iSVcounter);
						List refImgs = vlut.refImgSequence; // get the list of possible referenced image seq.
						
						dd = new DicomData();
						fillRefImageSequence(dd, refImgs, bl_isMF);
						
						if (debug)
							{
								XpLog.logger().info("WRITE GSPS: ww/wl: (" + vlut.windowWidth + "," + vlut.windowCenter + ")");
							}
						dd.setValue(0x0028, 0x1050, "" + vlut.windowCenter); // DS
						dd.setValue(0x0028, 0x1051, "" + vlut.windowWidth); // DS
						dd.setValue(0x0028, 0x1055, "" + vlut.wwwlExplanation); // LO
						setValue(0x0028, 0x3110, iSVcounter, dd);
					}
				XpCPI.SoftcopyPresentationLut pLut = cpi.getSoftcopyPresentationLut();
				// The LUT sequence is written only when data is present, while the shape after it
				// is written in every case.
				if (pLut.lutData != null)
					{
						dd = new DicomData();
						if (debug)
							{
								XpLog.logger().info("Saving Presentation LUT: " + pLut.lutExplanation + "  [" + pLut.lutData.length + "]");
							}
						dd.setValue(0x0028, 0x3002, pLut.lutDescriptor);
						dd.setValue(0x0028, 0x3003, pLut.lutExplanation);
						dd.setValue(0x0028, 0x3006, pLut.lutData);
						setValue(0x2050, 0x0010, 0, dd);
					}
				setValue(0x2050, 0x0020, pLut.pLutShape);
				
				// Slot 0 is preferred and slot 1 is used only when slot 0 is empty; getCPI always
				// fills slot 0.
				XpCPI.DisplayShutter sdd = cpi.getDisplayShutter(0);
				if (sdd == null)
					{
						sdd = cpi.getDisplayShutter(1);
					}
				
				if (sdd != null)
					{
						setValue(0x0018, 0x1600, sdd.shutterShape);
						if (sdd.shutterShape.equals("RECTANGULAR"))
							{
								// Edges are written truncated to integers: left and right from the
								// x of the two corners, upper and lower from their y.
								setValue(0x0018, 0x1602, "" + (int)sdd.rectULPoint.getX());
								setValue(0x0018, 0x1604, "" + (int)sdd.rectBRPoint.getX());
								setValue(0x0018, 0x1606, "" + (int)sdd.rectULPoint.getY());
								setValue(0x0018, 0x1608, "" + (int)sdd.rectBRPoint.getY());
							}
						else if (sdd.shutterShape.equals("CIRCULAR"))
							{
								setValue(0x0018, 0x1610, dicomPtIS(sdd.circularCenter));
								setValue(0x0018, 0x1612, "" + (int)sdd.circularRadius);
							}
						else if (sdd.shutterShape.equals("POLYGONAL"))
							{
								List vt = sdd.polygonalVertices;
								int iLen = vt.size();
								String[] vtStrings = new String[iLen * 2];
								for (int ix = 0; ix < iLen; ix++)
									{
										Point2D pt = (Point2D)vt.get(ix);
										// Each vertex is written as y, then x, undoing the swap
										// getCPI applies on read, so the stored point (20, 10)
										// writes "10", "20".
										vtStrings[ix * 2] = (int)pt.getY() + "";
										vtStrings[ix * 2 + 1] = (int)pt.getX() + "";
									}
								setValue(0x0018, 0x1620, vtStrings);
								vt = null;
								vtStrings = null;
							}
						
						// The presentation value is written as text for every shape.
						setValue(0x0018, 0x1622, sdd.shutterPValue + "");
					}
				
			}
		
		
		public static int getGSPSSeriesNo(XpDicomObject obj)
			{
				// Reads the series number into the shared holder and leaves the conversion to
				// GSPSComposite.
				obj.getValue(seriesNo);
				// Series "3" gives 100003; a null or empty series number counts as 0.
				return GSPSComposite.getGSPSSeriesNo((String)seriesNo.value);
			}
		
		/**
		 * Manual check that opens a session from the arguments, or from a built-in default when
		 * none are given. For each series of each study, it wraps the images in a viewport, reads
		 * the viewport's GSPS stream back into a DicomData and prints it.
		 */
		public static void main(String[] args) throws IOException
			{
			String[] curArgs;

			if (args.length == 0)
				{
				curArgs = new String[] { "file", "D:/data/test/i18n/Japanese2/i147503.NMDC.62102" };
				}
			else
				curArgs = args;

			String msg = "Creating DMSession with args:";
			for (int i=0; i < curArgs.length; i++)
				msg += " \"" + curArgs[i] + "\"";
			System.out.println(msg);

				// The arguments are passed straight to DMSession, which defines their meaning.
				DMSession ss = new DMSession(curArgs);
			
			DMObject[] studies = ss.getRelated("study");
			
			int studyCount = studies.length;
			System.out.println("Found " + studyCount + " stud" + ((studyCount == 1) ? "y" : "ies"));
			
			DMTag[] stTags = null;
			if (studyCount > 0)
				{
					DMObject[][] series = new DMObject[studyCount][];
					
					for (int i = 0; i < studyCount; i++)
						{
							series[i] = studies[i].getRelated("series");
							int seriesCount = series[i].length;
							
							for (int j = 0; j < seriesCount; j++)
								{
									// stTags is null here, and it is passed as is to getImages.
									DMImage[] dmImages = series[i][j].getImages(stTags);
									int imagesCount = dmImages.length;
									XpMedicalImage[] images = new XpMedicalImage[imagesCount];

									for (int im = 0; im < imagesCount; im++)
										{
											images[im] = new XpMedicalDmImage(dmImages[im]);
										}
									System.out.println("DMSession: Loading study/series: " + i + "/" + j + "   [" + images.length + " image" + ((images.length == 1) ? "]" : "s]"));
									XpImageViewport xpivp = new XpImageViewport();
									xpivp.setPreferredSize(new Dimension(512,512));
									xpivp.setImages(images);
									
									DicomData dd = new DicomData();
									dd.read(xpivp.getGSPS());
									dd.printDebugInfo(System.out);
								}
						}
				}
		}

		/**
		 * Adapts an XpDicomObject to the XjDicomObject interface so GSPSComposite can fill itself
		 * from an image.
		 */
		private static class GSPSDicomObject implements XjDicomObject {
			private XpDicomObject ref;

			public GSPSDicomObject(XpDicomObject ref) {
				this.ref = ref;
			}

			public Object getValue(int group, int element) {
				// A fresh element per call keeps these lookups apart from the shared static
				// holders; the method returns whatever value the lookup leaves in it.
				XpDicomElement elem = new XpDicomElement(group, element);

				ref.getValue(elem);

				return elem.value;
			}

			/**
			 * Fills each entry's value in place and returns how many came back non-null, e.g.
			 * three requested tags with one missing give 2.
			 */
			public int getValues(XjTagValue[] tagValueArray) {
				int nfound = 0;
				for (int i = 0; i < tagValueArray.length; ++i) {
					tagValueArray[i].value = this.getValue(tagValueArray[i].group,tagValueArray[i].element);
					if (null != tagValueArray[i].value)
						++nfound;
				}
				return nfound;
			}
		}
	}
