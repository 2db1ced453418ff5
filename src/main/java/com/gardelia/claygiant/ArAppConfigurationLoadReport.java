package com.gardelia.claygiant;

/**
 * Estado y progreso (0 a 100) de la carga de la configuración.
 */
public class ArAppConfigurationLoadReport {
    private final ArAppConfigurationStatus status;
    private final int progress;

    public ArAppConfigurationLoadReport(ArAppConfigurationStatus status, int progress) {
        this.status = status;
        this.progress = progress;
    }

    public ArAppConfigurationStatus getStatus() { return status; }
}
