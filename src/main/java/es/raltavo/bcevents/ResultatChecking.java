package es.raltavo.bcevents;

/**
 * Classe d'emmagatzemament de resultats.
 */
class ResultatChecking {
    private String textual;
    /**
     * State 1 means valid entry and 2 means already entered; any other value, including the
     * default 0, is shown as rejected.
     */
    private int estat;

    /**
     * Restableix el text i l'estat als valors per defecte.
     */
    public void restablir(){
        textual="x";
        estat=0;
    }

    /**
     * Posa informació d'estat i text del missatge de resultat.
     * @param t Text del missatge a mostrar.
     * @param e Estat de la validació.
     */
    public void set(String t,int e){
        textual=t;
        estat=e;
    }

    /**
     * Establir el text del missatge.
     *
     * @param t Text del missatge a mostrar.
     */
    public void setTextual(String t){textual=t;}

    /**
     * Establir l'estat de la validació.
     *
     * @param e Estat de la validació.
     */
    public void setEstat(int e){estat=e;}

    public String getTextual(){return textual;}
    public int getEstat(){return estat;}
}
