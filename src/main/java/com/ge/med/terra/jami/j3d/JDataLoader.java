/*
 * Loads the voxels of a volume into view models, either one model per channel or one model with
 * the other channels attached as auxiliary volumes. For a multi-channel volume, loadVoxelData
 * copies each chosen channel into a buffer that has two empty slices of padding at each end.
 * ChannelShortVolume then serves that buffer to the viewers as a contiguous memory volume that
 * reads its tags from the source channel. The main method builds a small Swing viewer over these
 * models, and PixelCombiner blends two rendered layers in fixed point with an adjustable alpha.
 */
package com.ge.med.terra.jami.j3d;

import com.ge.med.idc.XjFusionPixelCombiner;
import com.ge.med.idc.XjMemVolume;
import com.ge.med.idc.XjMultiChannelVolume;
import com.ge.med.idc.XjTagValue;
import com.ge.med.idc.XjVolume;
import com.ge.med.terra.jami.JVolume;
import com.ge.med.terra.tap.dm.DMObject;
import com.ge.med.terra.tap.dm.DMSession;
import com.ge.med.terra.tap.dm.DMVolume;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class JDataLoader
{
/**
 * Source volume. The multi-channel paths cast it to XjMultiChannelVolume.
 */
private XjVolume				vol = null;

public JDataLoader(XjVolume vol)
 {
 this.vol = vol;
 }

public J3DVolumeModel[] loadVolumeModels()
 {
 // Defaults to the single index 0. The overload treats {0} as "use the volume itself", so a plain
 // volume never reaches the multi-channel cast.
 int cdata[] = new int[] {0};
 
 if (vol instanceof XjMultiChannelVolume)
  {
  cdata = new int[((XjMultiChannelVolume)vol).getNumChannels()];
  for (int i=0; i < cdata.length; i++)
   {
   cdata[i] = i;
   }
  }
  
 return loadVolumeModels(cdata);
 }
 
public J3DVolumeModel[] loadVolumeModels(int data[])
 {
 J3DVolumeModel models[] = new J3DVolumeModel[data.length];
 
 // Exactly {0} bypasses channel loading even when the volume is multi-channel, and yields a model
 // over the whole volume. {1} or {0,1} load per-channel buffers instead.
 if ((data.length == 1) && (data[0] == 0))
  {
  models[0] = new J3DVolumeModel(vol);
  }
 else
  {
  XjMultiChannelVolume mvol = (XjMultiChannelVolume)vol;
  int cnum = data.length;
  short cdata[][] = new short[cnum][];
  // Fills cdata[i] with channel data[i]. PAD is the number of leading shorts before slice 0, and
  // each ChannelShortVolume needs it to locate its slices.
  int PAD = loadVoxelData(data, cdata);
  for (int i=0; i < cnum; i++)
   {
   ChannelShortVolume rawv = new ChannelShortVolume(mvol, data[i], PAD, cdata[i]);
   models[i] = new J3DVolumeModel(rawv);
   }
  }
  
 return models;
 }
	
private int loadVoxelData(int cdata[], short buffers[][])
 {
 XjMultiChannelVolume mvol = (XjMultiChannelVolume) vol;
 int vdim[] = mvol.getVolumeDimensions(null);
 
 int sliceLen = vdim[0] * vdim[1];
 // PAD is two slices of voxels. For a 256x256x100 volume, sliceLen is 65536, PAD is 131072 and
 // each buffer holds 2*131072 + 6553600 = 6815744 shorts.
 int PAD = sliceLen * 2;
 int cnum = cdata.length;
 for (int i=0; i < cnum; i++)
  {
  buffers[i] = new short[PAD * 2 + (vdim[0] * vdim[1] * vdim[2])];
  }

 double bases[] = new double[cnum];
 for (int i=0; i < cnum; i++)
  {
  // Reference value for each channel, taken from slice 0 of that channel's tag (group 0x0028,
  // element 0x1053). The tag object is turned to text before parsing, so a missing or non-numeric
  // value makes parseDouble throw NumberFormatException.
  bases[i] = Double.parseDouble("" + mvol.getVSliceValue(cdata[i], 0, 0x0028, 0x1053));
  }

 boolean skip[] = new boolean[cnum];
 for (int i=0; i < cnum; i++)
  {
  skip[i] = false;
  }

 double inp_data[] = new double[cnum];
 for (int i=0; i < vdim[2]; i++)
  {
  for (int j=0; j < cnum; j++)
   {
   // The same tag read for the current slice of each channel, passed along with the slice-0 bases.
   inp_data[j] = Double.parseDouble("" + mvol.getVSliceValue(cdata[j], i, 0x0028, 0x1053));
   }
  
  // Writes slice i of every channel at offset PAD + sliceLen*i, the same offset
  // ChannelShortVolume.getSliceOffset returns. In the example above, slice 3 starts at 131072 +
  // 196608 = 327680.
  JVolume.fillVolumeSlice(mvol, buffers, cdata, sliceLen, PAD + (sliceLen * i), i, inp_data, bases, skip);
  }
  
 return PAD;
 }

public J3DVolumeModel loadMultiChannelVolumeModel()
 {
 int cdata[] = new int[] {0};
 
 if (vol instanceof XjMultiChannelVolume)
  {
  cdata = new int[((XjMultiChannelVolume)vol).getNumChannels()];
  for (int i=0; i < cdata.length; i++)
   {
   cdata[i] = i;
   }
  }
  
 return loadMultiChannelVolumeModel(cdata);
 }
 
public J3DVolumeModel loadMultiChannelVolumeModel(int data[])
 {
 J3DVolumeModel model = null;
 if (vol instanceof XjMultiChannelVolume)
  {
  XjMultiChannelVolume mvol = (XjMultiChannelVolume)vol;
  int cnum = data.length;
  short cdata[][] = new short[cnum][];
  // Loads every channel in data. Channel data[0] becomes the primary model and the rest become
  // auxiliary volumes.
  int PAD = loadVoxelData(data, cdata);
  
  boolean pt_sign = (mvol.getPixelType() != 2);
  int bitsPerVoxel = mvol.getBitsPerVoxel();

  ChannelShortVolume rawv = new ChannelShortVolume(mvol, data[0], PAD, cdata[0]);
  model = new J3DVolumeModel(rawv);
  
  JVolume.LinearVolume auxVols[] = new JVolume.LinearVolume[cnum - 1];
  
  System.err.println(">>> Channel[0] : " + model.j_vol.rescaleSlope + "  " + model.j_vol.rescaleIntercept);
  
  for (int i=1; i < cnum; i++)
   {
   ChannelShortVolume channelVol = new ChannelShortVolume(mvol, data[i], PAD, cdata[i]);
   JVolume.LinearVolume auxVol = null;
   
   // Linear volumes are byte-based only for 8-bit voxels whose pixel type is not 2. Every other
   // case uses a short-based volume.
   if ((pt_sign == true) && (bitsPerVoxel == 8))
    {
    auxVol = new JVolume.LinearByte(channelVol);
    }
   else
    {
    auxVol = new JVolume.LinearShort(channelVol);
    }

   auxVols[i-1] = auxVol;
   System.err.println(">>> Channel["+i+"] : " + auxVol.rescaleSlope + "  " + auxVol.rescaleIntercept);
   }
   
  // A single-channel selection leaves auxVols empty, so nothing is attached.
  if (auxVols.length > 0)
   {
   model.attachAuxiliaryVolumes(auxVols);
   }
  }
 else
  {
  // Non-multi-channel volumes yield a plain model and ignore data.
  model = new J3DVolumeModel(vol);
  }
  
 return model;
 }

// Test driver that shows the channels of a multi-channel series and lets them be fused.
public static void main(String args[])
 {
 // args[0] is opened through a "file" session, and only the first related series is used.
 DMSession session = new DMSession(new String[] {"file", args[0]});
 DMObject dm_series[] = session.getRelated("series");
 
 DMObject dm_composites[] = new DMObject[]{dm_series[0]};
 XjMultiChannelVolume volume = (XjMultiChannelVolume) DMVolume.buildVolume("DMObjectVolume", dm_composites);
 int cnum = volume.getNumChannels();
 
 JDataLoader loader = new JDataLoader(volume);
 
 // Channel 0 is skipped whenever there are two or more channels. For 3 channels cdata is {1,2}.
 // For 2 channels it is {1}, which still takes the per-channel path because it is not {0}.
 int cdata[] = new int[] {0};
 if (cnum > 1)
  {
  cdata = new int[cnum-1];
  for (int i=1; i < cnum; i++)
   {
   cdata[i-1] = i;
   }
  }

 // models[i], cstr[i] and list/combo index i all refer to channel cdata[i]. The listeners rely on
 // this to map a UI index straight to a model.
 J3DVolumeModel models[] = loader.loadVolumeModels(cdata);
 
 JFrame frame = new JFrame("JDataLoader: " + volume.getMultiChannelType());
 T3DCompositePort  port = new T3DCompositePort();
 T3DViewport mergeport = new T3DViewport();
 
 port.setRowCol(1,2);
 port.setPreferredSize(new Dimension(1200, 1200));
 port.setVolumeModel(models[0]);
  
 mergeport.setVolumeModel(models[0]);
 // Blends the layers drawn in the lower viewport. The slider below changes its alpha.
 final PixelCombiner combiner = new PixelCombiner(mergeport);
 mergeport.getT3DComponent().setPixelCombiner(combiner);
 
 JPanel optionsCon = new JPanel();
 JPanel mainCon = new JPanel();
 JPanel viewerCon = new JPanel();

 mainCon.setLayout(new BorderLayout());
 optionsCon.setLayout(new GridLayout(9, 1));

 mainCon.add(viewerCon, BorderLayout.CENTER);
 mainCon.add(optionsCon, BorderLayout.WEST);
 
 port.setPreferredSize(new Dimension(1300, 512));
 JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, port, mergeport);
 split.setDividerLocation(0.5);
 viewerCon.setLayout(new GridLayout(1,1));
 viewerCon.add(split);

 String cstr[] = new String[cdata.length];
 for (int i=0; i < cstr.length; i++)
  {
  cstr[i] = volume.getChannelName(cdata[i]);
  }
  
 JScrollPane field_pane = new JScrollPane();
 final JList listChannels = new JList(cstr);
 listChannels.setSelectedIndex(0);	
 field_pane.setViewportView(listChannels);

 JButton apply = new JButton("Apply Fusion");
 final JComboBox volumes = new JComboBox(cstr);
  
 JPanel fusionCon = new JPanel();
 JPanel subViewerCon = new JPanel();
 subViewerCon.setLayout(new BorderLayout());
 subViewerCon.add(field_pane, BorderLayout.CENTER);
 JPanel aux = new JPanel();
 aux.add(apply);
 subViewerCon.add(aux, BorderLayout.SOUTH);
 subViewerCon.setBorder(BorderFactory.createEtchedBorder());
 fusionCon.setBorder(BorderFactory.createEtchedBorder());
 fusionCon.setLayout(new GridLayout(3, 2));
 fusionCon.add(new JLabel("Channel: "));
 fusionCon.add(volumes);
 fusionCon.add(new JLabel("Combiner Alpha: "));
 final JSlider alpha = new JSlider();
 java.util.Hashtable ht = new java.util.Hashtable();
 ht.put(new Integer(0), new JLabel("0"));
 ht.put(new Integer(100), new JLabel("1"));
 alpha.setLabelTable(ht);
 alpha.setPaintLabels(true);
 fusionCon.add(alpha);
  
 optionsCon.add(subViewerCon);
 optionsCon.add(fusionCon);
  
 listChannels.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
 listChannels.setBorder(BorderFactory.createEtchedBorder());
 
 volumes.addActionListener(new ActionListener()
  {
  public void actionPerformed(ActionEvent e)
   {
   int idx = volumes.getSelectedIndex();
   // Shows the chosen channel in the upper composite port.
   port.setVolumeModel(models[idx]);
   port.refreshContents();
   }
  });
  
 apply.addActionListener(new ActionListener()
  {
  public void actionPerformed(ActionEvent e)
   {
   int selected[] = listChannels.getSelectedIndices();
   if (selected != null && selected.length > 0)
    {
    System.err.println(">>>> Merging....");
    // The first selected channel becomes the base model, and the other selections are stacked on
    // top as layers.
    mergeport.setVolumeModel(models[selected[0]]);
      
    T3DComponent tcomp = mergeport.getT3DComponent();
    // Layers are removed from the highest index down to 1 so removals do not shift the indices
    // still to be visited. Layer 0 is kept.
    for (int i=tcomp.getNumVolumeLayers() - 1; i >= 1; i--)
     {
     tcomp.removeVolumeLayer(i);
     }
     
    for (int i=1; i < selected.length; i++)
     {
     tcomp.addVolumeLayer(models[selected[i]]);
     }
    }
    
   mergeport.refreshContents();
   }
  });
  
 alpha.addChangeListener(new ChangeListener()
  {
  public void stateChanged(ChangeEvent event)
   {
   // Maps the slider to 0..1. With the default 0..100 range, a value of 50 gives 0.5.
   double aval = ((double)alpha.getValue()) / alpha.getMaximum();

   combiner.setAlpha(aval);
   }
  });
  
 frame.setContentPane(mainCon);
 frame.pack();
 frame.setVisible(true);
 frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
 }
 
 /**
  * Presents one channel's padded short buffer as a memory volume. Geometry and tag queries are
  * forwarded to the multi-channel source with this channel's number.
  */
 private static class ChannelShortVolume implements XjMemVolume
  {
  private int channelNo = -1;
  private XjMultiChannelVolume mvol = null;
  private short[] volData = null;
  private int PAD = 0;
  private int sliceLen = 0;
  
  public ChannelShortVolume(XjMultiChannelVolume mvol, int channelNo, int PAD, short[] volData)
   {
   this.mvol = mvol;
   this.channelNo = channelNo;
   this.PAD = PAD;
   this.volData = volData;
   int vdim[] = this.mvol.getVolumeDimensions(null);
   sliceLen = vdim[0] * vdim[1];
   }
  
  public Object getSliceData(int sliceNum)
   {
   // Every slice shares the one buffer. Callers must add getSliceOffset to find the slice.
   return volData;
   }
  	
  public int getSliceOffset(int sliceNum)
   {
   // Skips the leading padding. With PAD 131072 and sliceLen 65536, slice 0 starts at 131072.
   return PAD + (sliceNum * sliceLen);
   }
  	
  public boolean isContiguous()
   {
   return true;
   }
  
  public int getBitsPerVoxel()
   {
   return mvol.getBitsPerVoxel();
   }
  	
  public int getPixelType()
   {
   return mvol.getPixelType();
   }
  	
  public Object getVSliceValue(int sliceNum, int group, int element)
   {
   return mvol.getVSliceValue(channelNo, sliceNum, group, element);
   }
  
  public String getRelatedComposite()
   {
   return mvol.getVSlicePath(channelNo, 0);
   }
  
  public Object getValue(int group, int element)
   {
   // Volume-level tags are read from slice 0 of the channel.
   return getVSliceValue(0, group, element);
   }
    
  public int getValues(XjTagValue[] tagValues)
   {
   int count = 0;
  	
   for (int i = 0; i < tagValues.length; i++)
    {
    // Writes each result into the caller's array. The return value counts only the tags that were
    // found (non-null).
    tagValues[i].value = getValue(tagValues[i].group, tagValues[i].element);
    if (tagValues[i].value != null)
     {
     count++;
     }
    }
    
   return count;
   }

  // frame of reference/grid geometry related
  public int[] getVolumeDimensions(int[] dim)
   {
   // Geometry is shared by all channels, so it is taken straight from the source volume.
   return mvol.getVolumeDimensions(dim);
   }
  
  public double[] getRASOfOrigin(double[] origin)
   {
   return mvol.getRASOfOrigin(origin);
   }
  
  public double[] getXDirectionRAS(double[] xDirection)
   {
   return mvol.getXDirectionRAS(xDirection);
   }
  
  public double[] getYDirectionRAS(double[] yDirection)
   {
   return mvol.getYDirectionRAS(yDirection);
   }
  
  public double[] getZDirectionRAS(double[] zDirection)
   {
   return mvol.getZDirectionRAS(zDirection);
   }
  }

/**
 * Blends two ARGB layers with a 12-bit fixed-point weight. in[0] is weighted by alpha and in[1] by
 * 1 - alpha.
 */
private static class PixelCombiner implements XjFusionPixelCombiner
 {
 private static final int SHIFT = 12;
 /**
  * 4096, so alpha 0.5 becomes 2048 and both weights sum to SCALE.
  */
 private static final int SCALE = (1 << SHIFT);
 
 private double alpha = .5;
 private boolean color = false;
 private T3DViewport iv = null;
 
 public PixelCombiner(T3DViewport iv)
  {
  this.iv = iv;
  }
  
 public void setColor(boolean color)
  {
  this.color = color;
  }
  
 public void setAlpha(double a)
  {
  alpha = a;
  // Re-renders the viewport so the new weight takes effect at once.
  iv.refreshContents();
  iv.repaint();
  }
  
 public void blendRGB(int in[][], int w, int h, int out[])
  {
  // Alpha 1.0 gives i_alpha 4096 and inv 0, so only in[0] shows. The largest sum, 255*4096, shifts
  // back to 255 and fits in a byte.
  int i_alpha = (int)(alpha * SCALE);
  int total = w * h;
  int inv_i_alpha = SCALE - i_alpha;
  if (color == true)
   {
   for (int i=0; i < total; i++)
    {
    // Channels are unpacked from bits 0-7, 8-15 and 16-23 and repacked in the same positions, so
    // channel order is kept. With a red value of 200 over 100 at alpha 0.5, the result is
    // (200*2048 + 100*2048) >> 12 = 150.
    int oldPixel = in[0][i];
    int oldr = oldPixel & 0xff;
    int oldg = (oldPixel & 0xff00) >> 8;
    int oldb = (oldPixel & 0xff0000) >> 16;
    
    int newPixel = in[1][i];
    int newr = newPixel & 0xff;
    int newg = (newPixel & 0xff00) >> 8;
    int newb = (newPixel & 0xff0000) >> 16;
    
    out[i] = 0xff000000 |
     (((oldb * i_alpha + newb * inv_i_alpha) >> SHIFT) << 16) |
     (((oldg * i_alpha + newg * inv_i_alpha) >> SHIFT) << 8)  |
     ((oldr * i_alpha + newr * inv_i_alpha) >> SHIFT);
    }
   }
  else
   {
   for (int i=0; i < total; i++)
    {
    // Grayscale mode blends only the low byte of each input and copies the result into all three
    // channels, always with full opacity.
    int s = (((in[0][i] & 0xff) * i_alpha) + ((in[1][i] & 0xff) *
     inv_i_alpha)) >> SHIFT;
    out[i] = 0xff000000 | (s << 16) | (s << 8) | (s);
    }
   }
  }
 }
}
