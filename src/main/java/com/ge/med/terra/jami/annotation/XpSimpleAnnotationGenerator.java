/*
 * Keeps one XpSimpleAnnotation per image in a map keyed by the image object, so repeat requests
 * reuse the same model, with its loaded tags and hit boxes. reset empties the cache.
 */
package com.ge.med.terra.jami.annotation;

import com.ge.med.terra.jami.XpDicomObject;
import com.ge.med.terra.jami.XpImage;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Simple annotation generator.
 */
public class XpSimpleAnnotationGenerator implements XpAnnotationGenerator {

  private Map map = new HashMap(200);
  private Properties props = null;

  public void setProperties(Properties props) {
    this.props = props;
  }
  
  /**
   * obj is used only when a model is first created; a later call for the same image returns the
   * cached model even if obj differs.
   */
  public XpAnnotationModel getAnnotation(XpImage image, XpDicomObject obj) { 
    Object ann_obj = map.get(image);
    XpAnnotationModel ann;
    
    if (ann_obj == null) {
      ann = new XpSimpleAnnotation(obj);
      map.put(image, ann);
    }
    else {
      ann = (XpAnnotationModel) ann_obj;
    }
    
    return ann;
  }
  
  /**
   * Get needed tags.
   * <p>
   * @return tag array
   */
  public String[] getNeededTags(String classname, String father_name) {
    return XpAnnotationManager.getDefaultTags();
  }
  
  public void reset() {
    map.clear();
  }
}
