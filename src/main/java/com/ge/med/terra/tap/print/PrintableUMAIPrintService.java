package com.ge.med.terra.tap.print;

import javax.print.PrintService;

/**
 * The print service of a system with a film composer, which the system opens on request.
 */
public interface PrintableUMAIPrintService extends PrintService {

    public void openFilmComposer();
}
