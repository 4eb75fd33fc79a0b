package com.selrilor.adapter;

import com.selrilor.asyncimg.ViewReceivedCallback;

/**
 * Interfaccia che rappresenta un'adapter che aggiorna gli oggetti in base
 * agli aggiornamenti ricevuti.
 */
public interface UpdateAdapter {

    /**
     * Tipo grid view
     */
    String GRID = "grid";


    /**
     * Tipo lista classica
     */
    String CLASSIC = "list";

    /**
     * Tipo gruppo
     */
    String GROUP = "group";


    /**
     * Tipo alfabetico
     */
    String ALPHABETICAL = "alphabetical";



    /**
     * Imposta la vista di stato
     *
     * @param viewStatus
     *            true abilita la vista stato, false disabilita la vista stato
     *            degli item
     */
    void setViewStatus(boolean viewStatus);


    /**
     * Imposta lo schema di callback per la restituzione delle imagini.
     * @param collback callback per la restituzione delle imagini.
     */
    void setImageReceivedCallback(ViewReceivedCallback collback);

    /**
     * Aggiorna l'elemento o gli elementi definiti dall'oggetto.
     *
     * @param object
     *            oggetto usato per la discriminazione e l'aggiornamento
     */
    void update(Object object);

    /**
     * Effettua un filtraggio in base al testo passato
     * al parametro.
     *
     * @param text testo di riferimento o vuoto se annullare il filtro
     */
    void filter(String text);


    /**
     * Ping
     */
    void ping();
}
