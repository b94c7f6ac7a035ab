package com.garrino.snapschool.data.upload;

/**
 * Interface de notification pour la progression d'un téléchargement (POST)
 * async vers le ws.
 */
public interface ProgressUploadListener {

    // Mise à jour de la progression du téléchargement
    void transferred(long bytes);
    // Prévenir que l'upload vas commencer
    void setImageTotalSize(long lenght);
}
