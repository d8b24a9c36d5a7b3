package br.gov.go.detran.core.bean;

import java.io.Serializable;

/**
 * Substituto da classe homonima da biblioteca core do Detran, que nao e publicada:
 * um filtro da listagem paginada, nome e valor. Serializavel, como a lista que o leva.
 */
public class PaginationListFieldsBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
