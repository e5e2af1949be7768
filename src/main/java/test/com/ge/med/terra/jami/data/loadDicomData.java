package test.com.ge.med.terra.jami.data;

import com.ge.med.terra.jami.XpMedicalImage;
import com.ge.med.terra.jami.platform.dm.XpDMSessionProvider;

import java.io.File;

/**
 * Loads the MR and CT test series: the first series of a "file" session on the folder that the
 * system property jami.data.mr (jami.data.ct) names, by default data/mr (data/ct).
 */
public class loadDicomData {

    public static XpMedicalImage[] loadMR() {
        return load("mr");
    }

    public static XpMedicalImage[] loadCT() {
        return load("ct");
    }

    /**
     * Returns null when the folder holds no study.
     */
    private static XpMedicalImage[] load(String name) {
        File dir = new File(System.getProperty("jami.data." + name, "data" + File.separator + name));
        if (!dir.isDirectory()) {
            return null;
        }
        XpDMSessionProvider provider = new XpDMSessionProvider(dir.getPath());
        if (provider.getNumExams() == 0) {
            return null;
        }
        return provider.getImages();
    }
}
