package com.lanbemex.integracaoreceitadespesa;

/**
 * Erro da integracao de receitas e despesas com o BGM
 *
 */
public class IntegracaoReceitaDespesaException extends Exception {

	/**
	 * Fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The cause is kept so callers can inspect it through getCause.
	 */
	public IntegracaoReceitaDespesaException(String mensagem, Throwable causa) {
		super(mensagem, causa);
	}

}
