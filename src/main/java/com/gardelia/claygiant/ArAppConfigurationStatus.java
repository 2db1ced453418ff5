package com.gardelia.claygiant;

/**
 * Estados posibles de la configuración.
 */
public enum ArAppConfigurationStatus {
    /**
     * AppSetupLoader reports LOADING while working, then one of the last four values.
     */
    NOT_INITIALIZED,
    LOADING,
    OPENCV_ERROR,
    CAMERA_ERROR,
    RESOURCES_ERROR,
    ARAPP_ERROR,
    CANCELED,
    SUCCESS
}
