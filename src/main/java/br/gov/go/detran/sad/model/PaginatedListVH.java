package br.gov.go.detran.sad.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Uma pagina da listagem e o total de paginas. Vazia quando criada, que e o que a tela mostra
 * quando a pesquisa falha.
 */
public class PaginatedListVH<T> {

	private List<T> list = new ArrayList<>();
	private Long numPages = 0L;

	public List<T> getList() {
		return list;
	}

	public Long getNumPages() {
		return numPages;
	}
}
