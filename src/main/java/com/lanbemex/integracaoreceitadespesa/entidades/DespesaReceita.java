/*
 * Builds one fixed-width text line per revenue or expense entry. Setters normalize each value into
 * a padded or truncated string as it is assigned. preencheLinha concatenates those fields with
 * fixed constants in order, while preencheLinhaLayoutNovo trims and re-pads each one to its width.
 * Both add the line, ending in the platform line separator, to a list supplied by the caller. The
 * setters a layout relies on must run first, since both line methods call toUpperCase on
 * localArrecadacao and identificadorReceitaDespesa.
 */
package com.lanbemex.integracaoreceitadespesa.entidades;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DespesaReceita {
	
	protected String dataLancamento;
	protected String codigoEmpresa;
	protected final String codigoFilial = "001";
	protected String localArrecadacao;
	protected final String numeroDaGuia = "                         ";
	protected String dataMovimento;
	protected final String usuarioGlobus = "TOTALBUS       ";
	protected final String turno = "01";
	protected String codigoReceitaDespesa;
	protected String identificadorReceitaDespesa;
	protected String valorLancamento;
	protected final String numeroContratoTurismo = "0000000000";
	protected final String numeroReciboTurismo = "          ";
	protected final String formaPagamentoTurismo = "  ";
	/**
	 * The default of two spaces keeps the field's width when the setter is never called.
	 */
	protected String tipoPagamentoTurismo = "  ";	

	//--> Descricao Detalhada
	protected String descricaoDetalhada = "";
	
	protected final String documentoVenda = "000000";
	protected String tipoDocumentoVenda = " ";
	protected final String numerodocumentoCPG = "0000000000";
	/**
	 * Default "0" fills the payment id position when setFormaPagamentoId is never called.
	 */
	protected String formaPagamentoId = "0";
	protected final String finalLinha = "*";
	/**
	 * Both dates render as dd/MM/yyyy, which is ten characters wide.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Old layout: fields are appended as the setters formatted them, so their widths come from the
	 * setters. Ten spaces stand where numeroContratoTurismo would go, nine zeros precede the one-
	 * or two-character formaPagamentoId, and * ends the line.
	 */
	public void preencheLinha(List<String> rows) {
		StringBuilder sb = new StringBuilder();
		
		sb.append(dataLancamento);
		sb.append(codigoEmpresa);
		sb.append(codigoFilial);
		sb.append(localArrecadacao.toUpperCase());
		sb.append(numeroDaGuia);
		sb.append(dataMovimento);
		sb.append(usuarioGlobus);
		sb.append(turno);
		sb.append(codigoReceitaDespesa);
		sb.append(identificadorReceitaDespesa.toUpperCase());
		sb.append(valorLancamento);
		sb.append(StringUtils.rightPad("", 10, " "));
		sb.append(numeroReciboTurismo);
		sb.append(getFormaPagamentoTurismo());
		sb.append(getTipoPagamentoTurismo());
		// Pads or cuts the description to exactly 100 characters, so the width holds even if
		// setDescricaoDetalhada never ran.
		sb.append(StringUtils.rightPad(
				StringUtils.isNotEmpty(descricaoDetalhada) 
				? truncStr(descricaoDetalhada, 100) : "", 100, " "));
		sb.append(documentoVenda);
		sb.append(tipoDocumentoVenda);
		sb.append(StringUtils.rightPad("", 9, "0"));
		sb.append(formaPagamentoId);
		sb.append(finalLinha);
		sb.append(System.getProperty("line.separator"));
		
		rows.add(sb.toString());
		
	}
	
	/**
	 * Layout novo
	 * @param rows
	 */
	public void preencheLinhaLayoutNovo(List<String> rows) {
		// New layout: every field is trimmed and re-padded here, numbers with leading zeros and
		// text with trailing spaces; for example, codigoEmpresa "7" becomes "007". The two-digit
		// formaPagamentoId takes the place of formaPagamentoTurismo, and ten zeros close the line.
		// Padding never shortens a value, so apart from the truncated localArrecadacao and
		// description, a longer value widens the line.
		StringBuilder sb = new StringBuilder();		

		sb.append(StringUtils.rightPad(dataLancamento.trim(), 10, " "));
		sb.append(StringUtils.leftPad(codigoEmpresa.trim(), 3, "0"));		
		sb.append(StringUtils.leftPad(codigoFilial.trim(), 3, "0"));		
		sb.append(StringUtils.rightPad(
				truncStr(localArrecadacao.toUpperCase(),5), 5, " "));
		sb.append(StringUtils.rightPad(numeroDaGuia.trim(), 25, " "));
		sb.append(StringUtils.rightPad(dataMovimento.trim(), 10, " "));
		sb.append(StringUtils.rightPad(usuarioGlobus.trim(), 15, " "));		
		sb.append(StringUtils.leftPad(turno.trim(), 2, "0"));
		sb.append(StringUtils.leftPad(codigoReceitaDespesa.trim(), 10, "0"));
		// Padding to one only turns an empty identifier into a space; longer values are kept
		// whole.
		sb.append(StringUtils.rightPad(identificadorReceitaDespesa.toUpperCase().trim(), 1, " "));
		sb.append(StringUtils.leftPad(valorLancamento.trim(), 13, "0"));
		sb.append(StringUtils.rightPad("", 10, " "));
		sb.append(StringUtils.rightPad(numeroReciboTurismo.trim(), 10, " "));
		sb.append(StringUtils.leftPad(getFormaPagamentoId().trim(), 2, "0"));
		// For example, " 5" stored by setTipoPagamentoTurismo is trimmed and written as "05".
		sb.append(StringUtils.leftPad(getTipoPagamentoTurismo().trim(), 2, "0"));
		sb.append(StringUtils.rightPad(
				StringUtils.isNotEmpty(descricaoDetalhada) 
				? truncStr(descricaoDetalhada, 100) : "", 100, " "));
		sb.append(StringUtils.leftPad(documentoVenda.trim(), 6, "0"));
		sb.append(StringUtils.rightPad(tipoDocumentoVenda.trim(), 1, " "));
		sb.append(StringUtils.rightPad("", 10, "0"));
		sb.append(finalLinha);
		sb.append(System.getProperty("line.separator"));
		
		rows.add(sb.toString());
		
		
	}	

	public void setDataLancamento(Date dataLancamento) {
		this.dataLancamento = sdf.format(dataLancamento);
	}

	public void setCodigoEmpresa(Integer codigoEmpresa) {
		this.codigoEmpresa = StringUtils.leftPad(codigoEmpresa.toString(), 3, "0");
	}

	public void setLocalArrecadacao(Integer localArrecadacao) {
		// A null value gives five spaces; 123 becomes "123  ", and values longer than five digits
		// are cut to their first five.
		this.localArrecadacao = StringUtils
				.rightPad(localArrecadacao != null ? truncStr(localArrecadacao.toString(), 5) : "", 5, " ");
	}
	
	public void setLocalArrecadacao(String localArrecadacao) {
		this.localArrecadacao = StringUtils
				.rightPad(localArrecadacao != null ? truncStr(localArrecadacao, 5) : "", 5, "");
	}
	
	public void setDataMovimento(Date dataMovimento) {
		this.dataMovimento = sdf.format(dataMovimento);
	}

	public void setCodigoReceitaDespesa(String codigoReceitaDespesa) {
		// A null value maps to "0", so the field becomes ten zeros; "45" becomes "0000000045", and
		// longer codes are not cut.
		this.codigoReceitaDespesa = StringUtils.leftPad(
				codigoReceitaDespesa != null ? codigoReceitaDespesa : "0", 
						10, "0");
	}

	public void setIdentificadorReceitaDespesa(String identificadorReceitaDespesa) {
		this.identificadorReceitaDespesa = identificadorReceitaDespesa.toUpperCase();
	}

	public void setValorLancamento(String valorLancamento) {
		// Strips both separators and left-pads with zeros to 13; for example, "1.234,56" becomes
		// "123456" and then "0000000123456". A null value gives thirteen zeros.
		this.valorLancamento = StringUtils
				.leftPad(valorLancamento != null 
						? truncStr(valorLancamento.replace(",", "").replace(".", ""), 100)
								: "", 
								13, "0");
	}
	
	public void setDescricaoDetalhada(String desc) {
		// The value is stored already cut and padded to 100, so the re-padding in the line methods
		// leaves it unchanged.
		this.descricaoDetalhada = StringUtils.rightPad(
				StringUtils.isNotEmpty(desc) 
				? truncStr(desc, 100) : "", 100, " ");
	}

	public String getFormaPagamentoTurismo() {
		return formaPagamentoTurismo;
	}

	public String getTipoPagamentoTurismo() {
		return tipoPagamentoTurismo;
	}
	
	public void setTipoPagamentoTurismo(String tipoPagamentoTurismo) {
		// Keeps at most two characters, left-padded with spaces: "5" becomes " 5", and an empty
		// value becomes two spaces.
		this.tipoPagamentoTurismo = 
				StringUtils.leftPad(
						StringUtils.isNotEmpty(tipoPagamentoTurismo) 
						? truncStr(tipoPagamentoTurismo, 2) : "", 
						2, " ");
	}
	
	public String getFormaPagamentoId() {
		return formaPagamentoId;
	}

	public void setFormaPagamentoId(String formaPagamentoId) {
		// Keeps at most two characters, and only an empty value is padded, to "0". So "5" stays
		// "5" and "12" stays "12", making this field one or two characters wide in the old layout.
		this.formaPagamentoId = StringUtils.leftPad(
				StringUtils.isNotEmpty(formaPagamentoId) 
				? truncStr(formaPagamentoId, 2) : "", 
				1, "0");
	}

	protected String truncStr(String str, int size) {
		// Returns the first size characters, or str unchanged when it is not longer; each caller
		// shown checks for null before calling.
		if (str.length() > size)
			return str.substring(0, size);
		else
			return str;
	}

	public String getTipoDocumentoVenda() {
		return tipoDocumentoVenda;
	}

	public void setTipoDocumentoVenda(String tipoDocumentoVenda) {
		// Stored as given with no padding; the old layout appends it raw, while the new layout
		// pads it to one character.
		this.tipoDocumentoVenda = tipoDocumentoVenda;
	}
	
}
