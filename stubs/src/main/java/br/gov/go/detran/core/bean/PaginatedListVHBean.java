package br.gov.go.detran.core.bean;

import java.io.Serializable;
import java.util.List;

/**
 * Substituto da classe homonima da biblioteca core do Detran, que nao e publicada.
 * Apenas os membros que o Assinador e o servidor substituto chamam. Serializavel,
 * porque o repositorio a envia ao SVD com SerializationUtils.
 */
public class PaginatedListVHBean<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int currentPage;
    private int start;
    private int limit;
    private List<T> fields;

    public int getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public List<T> getFields() {
        return fields;
    }

    public void setFields(List<T> fields) {
        this.fields = fields;
    }
}
