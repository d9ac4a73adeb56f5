/*
 * Alternative old-layout line that carries card payment fields. It writes the same leading fields,
 * but with the turismo contract number. Where the parent writes the description, it writes eighty
 * spaces, then the establishment number, authorization code, padding, a two-digit payment id and
 * the installment count. Only preencheLinha is overridden, so preencheLinhaLayoutNovo is inherited
 * unchanged and omits these fields.
 */
package com.lanbemex.integracaoreceitadespesa.entidades;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DespesaReceitaComporte extends DespesaReceita {
	
	
	protected String numeroEstabelecimento;	
	
	protected String codigoAutorizacao;
	
	protected String cantParcelas = "";
	
	@Override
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
		sb.append(numeroContratoTurismo);
		sb.append(numeroReciboTurismo);
		sb.append(getFormaPagamentoTurismo());
		sb.append(getTipoPagamentoTurismo());
		sb.append(StringUtils.rightPad("", 80, " "));
		// Each value is cut to a fixed width here: the establishment number to 10, and the
		// authorization code to the first 6 of the 22 characters its setter keeps. For example,
		// "AB12" is stored as AB12 plus eighteen zeros and written as "AB1200".
		sb.append(StringUtils.rightPad(numeroEstabelecimento, 10, "0").substring(0, 10));
		sb.append(StringUtils.rightPad(codigoAutorizacao, 6, "0").substring(0, 6));
		sb.append(StringUtils.rightPad("", 16, " "));
		sb.append(StringUtils.rightPad("", 3, "0"));
		// Zero-padded to two here, whereas the parent's old layout writes this field with one or
		// two characters.
		sb.append(StringUtils.leftPad(formaPagamentoId, 2, "0"));
		// Four characters when set through setCantParcelas; the default is empty, in which case
		// the field takes no space.
		sb.append(cantParcelas);
		sb.append(finalLinha);
		sb.append(System.getProperty("line.separator"));
		
		rows.add(sb.toString());

	}
	
	public String getNumeroEstabelecimento() {
		return numeroEstabelecimento;
	}

	public void setNumeroEstabelecimento(String numeroEstabelecimento) {
		// A null value becomes ten spaces; longer values are kept whole here and cut to ten when
		// the line is written.
		this.numeroEstabelecimento = StringUtils.rightPad(numeroEstabelecimento != null ? numeroEstabelecimento : "", 10, " ");
	}

	public String getCodigoAutorizacao() {
		return codigoAutorizacao;
	}

	public void setCodigoAutorizacao(String codigoAutorizacao) {
		this.codigoAutorizacao = 
				StringUtils.rightPad(
						codigoAutorizacao != null ? truncStr(codigoAutorizacao, 22) : "", 
						22, 
						"0");
	}
	
	public String getCantParcelas() {
		return cantParcelas;
	}

	public void setCantParcelas(String cantParcelas) {
		// For example, "3" becomes "0003", while empty or null gives four spaces; values longer
		// than four are not cut.
		this.cantParcelas = 
				StringUtils.isNotEmpty(cantParcelas) 
					? StringUtils.leftPad(cantParcelas, 4, "0")
					: "    ";
	}
	
}
