/*
 * Reads one day's extra-event entries for a company and sale point from the database and turns
 * each row into text lines through DespesaReceita. It also reads and writes the per-company lock
 * date kept in the CONSTANTE table. The constructor fixes three options for the object's lifetime:
 * rows become DespesaReceitaComporte with card fields, the revenue code comes from
 * CODRECEITAFIXOBGM instead of the event type id, and the collection place is the sale point
 * number instead of its id. The layout and the tourism payment type are chosen on each call
 * instead. Each method prepares one statement on the shared connection, closes it through fechar,
 * and turns SQL and date errors into IntegracaoReceitaDespesaException.
 */
package com.lanbemex.integracaoreceitadespesa.dao;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import com.lanbemex.integracaoreceitadespesa.IntegracaoReceitaDespesaException;
import com.lanbemex.integracaoreceitadespesa.entidades.DespesaReceita;
import com.lanbemex.integracaoreceitadespesa.entidades.DespesaReceitaComporte;

/**
 * Acesso ao banco de dados do Totalbus
 *
 */
public class Totalbus {

	private static final Logger log = Logger.getLogger(Totalbus.class);

	/**
	 * Prefix of the constant name; the company id is appended, so company 1 uses the row named
	 * DATA_BLOQUEIO_BGM_1, whose value is a dd/MM/yyyy date read and written with sdf.
	 */
	private static final String CONSTANTE_DATA_BLOQUEIO = "DATA_BLOQUEIO_BGM_";

	/**
	 * Parameters are bound in order company, sale point, start and end; the end is exclusive, so
	 * an event stamped exactly at the next midnight belongs to the next day. Ordering by event id
	 * fixes the order of lines in the file.
	 */
	private static final String SQL_DESPESAS_RECEITAS = "SELECT ee.PUNTOVENTA_ID, pv.NUMPUNTOVENTA, ee.TIPOEVENTOEXTRA_ID, "
			+ "tee.CODRECEITAFIXOBGM, tee.INDTIPO, ee.IMPINGRESO, ee.DESCINGRESO, ee.FORMAPAGO_ID, "
			+ "ee.TIPOPAGAMENTOTURISMO, ee.NUMESTABELECIMENTO, ee.NUMAUTORIZACAO, ee.CANTPARCELAS "
			+ "FROM EVENTO_EXTRA ee "
			+ "INNER JOIN TIPO_EVENTO_EXTRA tee ON tee.TIPOEVENTOEXTRA_ID = ee.TIPOEVENTOEXTRA_ID "
			+ "INNER JOIN PUNTO_VENTA pv ON pv.PUNTOVENTA_ID = ee.PUNTOVENTA_ID "
			+ "WHERE ee.EMPRESA_ID = ? AND ee.PUNTOVENTA_ID = ? "
			+ "AND ee.FECHORINGRESO >= ? AND ee.FECHORINGRESO < ? "
			+ "ORDER BY ee.EVENTOEXTRA_ID";

	/**
	 * Owned by the caller: this class closes only the statements it prepares, never the
	 * connection.
	 */
	private Connection con;

	private boolean isReceitasDespesasComporte;

	private boolean isCodReceitaFixoBgm;

	private boolean isReceitasDespesasOuroPrata;

	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * O layout (novo ou antigo) é informado a cada consulta em getDespesasReceitas
	 */
	public Totalbus(Connection con, boolean isReceitasDespesasComporte, boolean isCodReceitaFixoBgm,
			boolean isReceitasDespesasOuroPrata, boolean layoutNovo) {
		this.con = con;
		this.isReceitasDespesasComporte = isReceitasDespesasComporte;
		this.isCodReceitaFixoBgm = isCodReceitaFixoBgm;
		this.isReceitasDespesasOuroPrata = isReceitasDespesasOuroPrata;
	}

	/**
	 * Verifica se a data de bloqueio da empresa existe e é anterior à data informada
	 */
	public boolean isConstanteBloqueioMenorQueData(Integer empresaId, Date data) throws IntegracaoReceitaDespesaException {
		PreparedStatement stmt = null;
		String valor = null;
		try {
			stmt = con.prepareStatement("SELECT VALORCONSTANTE FROM CONSTANTE WHERE NOMBCONSTANTE = ?");
			stmt.setString(1, CONSTANTE_DATA_BLOQUEIO + empresaId);
			ResultSet rs = stmt.executeQuery();
			// A company with no lock date counts as not earlier, so the method returns false
			// instead of failing.
			if (!rs.next()) {
				return false;
			}
			valor = rs.getString("VALORCONSTANTE");
			// Strictly earlier: with a stored 30/11/2026 and data 02/12/2026 it returns true,
			// while with data 30/11/2026 it returns false.
			return sdf.parse(valor).before(data);
		} catch (SQLException e) {
			log.error("", e);
			throw new IntegracaoReceitaDespesaException("Erro ao consultar a data de bloqueio da empresa " + empresaId, e);
		} catch (ParseException e) {
			log.error("", e);
			throw new IntegracaoReceitaDespesaException("Data de bloqueio inválida para a empresa " + empresaId + ": " + valor, e);
		} finally {
			fechar(stmt);
		}
	}

	/**
	 * Grava a nova data de bloqueio da empresa
	 */
	public void updateDataBloqueio(Integer empresaId, Date data) throws IntegracaoReceitaDespesaException {
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement("UPDATE CONSTANTE SET VALORCONSTANTE = ? WHERE NOMBCONSTANTE = ?");
			stmt.setString(1, sdf.format(data));
			stmt.setString(2, CONSTANTE_DATA_BLOQUEIO + empresaId);
			// Only changes an existing row; if the company has no constant, no row matches and
			// nothing is inserted.
			stmt.executeUpdate();
		} catch (SQLException e) {
			log.error("", e);
			throw new IntegracaoReceitaDespesaException("Erro ao atualizar a data de bloqueio da empresa " + empresaId, e);
		} finally {
			fechar(stmt);
		}
	}

	/**
	 * Recupera as linhas de receitas e despesas da empresa e do ponto de venda no dia informado
	 */
	public List<String> getDespesasReceitas(Integer puntoVentaId, Integer empresaId, Date data,
			boolean incluiTipoPagamentoTurismoBGM, boolean layoutNovo) throws IntegracaoReceitaDespesaException {
		List<String> rows = new ArrayList<String>();

		// The window is the whole calendar day of data in the default time zone: for 01/12/2026
		// 14:00 it runs from 01/12/2026 00:00 up to, but not including, 02/12/2026 00:00.
		Calendar inicio = Calendar.getInstance();
		inicio.setTime(data);
		inicio.set(Calendar.HOUR_OF_DAY, 0);
		inicio.set(Calendar.MINUTE, 0);
		inicio.set(Calendar.SECOND, 0);
		inicio.set(Calendar.MILLISECOND, 0);

		// Adding a day through Calendar rolls over months and years, so a query for 30/11 ends at
		// 01/12 00:00.
		Calendar fim = (Calendar) inicio.clone();
		fim.add(Calendar.DAY_OF_MONTH, 1);

		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(SQL_DESPESAS_RECEITAS);
			stmt.setInt(1, empresaId);
			stmt.setInt(2, puntoVentaId);
			stmt.setTimestamp(3, new Timestamp(inicio.getTimeInMillis()));
			stmt.setTimestamp(4, new Timestamp(fim.getTimeInMillis()));
			ResultSet rs = stmt.executeQuery();

			while (rs.next()) {
				// A new object is built per row, and the Comporte subclass is chosen here by the
				// same flag that guards the cast below, so that cast cannot fail.
				DespesaReceita despesaReceita = isReceitasDespesasComporte
						? new DespesaReceitaComporte() : new DespesaReceita();

				// Both dates are the requested day as passed in, not the event's own timestamp.
				despesaReceita.setDataLancamento(data);
				despesaReceita.setDataMovimento(data);
				despesaReceita.setCodigoEmpresa(empresaId);

				if (isReceitasDespesasOuroPrata) {
					despesaReceita.setLocalArrecadacao(rs.getString("NUMPUNTOVENTA"));
				} else {
					// Without the Ouro e Prata option the collection place is the numeric sale
					// point id, for example 1 instead of the text AG01.
					despesaReceita.setLocalArrecadacao(Integer.valueOf(rs.getInt("PUNTOVENTA_ID")));
				}

				despesaReceita.setCodigoReceitaDespesa(isCodReceitaFixoBgm
						? rs.getString("CODRECEITAFIXOBGM") : rs.getString("TIPOEVENTOEXTRA_ID"));
				despesaReceita.setIdentificadorReceitaDespesa(rs.getString("INDTIPO"));
				// Rounds to two decimals half up, so 150.5 becomes 150.50 and 10.005 becomes
				// 10.01.
				despesaReceita.setValorLancamento(
						rs.getBigDecimal("IMPINGRESO").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
				despesaReceita.setDescricaoDetalhada(rs.getString("DESCINGRESO"));
				despesaReceita.setFormaPagamentoId(rs.getString("FORMAPAGO_ID"));

				// Without this option the tourism payment field is never set on the object.
				if (incluiTipoPagamentoTurismoBGM) {
					despesaReceita.setTipoPagamentoTurismo(rs.getString("TIPOPAGAMENTOTURISMO"));
				}

				if (isReceitasDespesasComporte) {
					DespesaReceitaComporte comporte = (DespesaReceitaComporte) despesaReceita;
					comporte.setNumeroEstabelecimento(rs.getString("NUMESTABELECIMENTO"));
					comporte.setCodigoAutorizacao(rs.getString("NUMAUTORIZACAO"));
					comporte.setCantParcelas(rs.getString("CANTPARCELAS"));
				}

				// Each object appends its own line or lines to rows, so the list keeps the query
				// order.
				if (layoutNovo) {
					despesaReceita.preencheLinhaLayoutNovo(rows);
				} else {
					despesaReceita.preencheLinha(rows);
				}
			}
		} catch (SQLException e) {
			log.error("", e);
			throw new IntegracaoReceitaDespesaException("Erro ao consultar as receitas e despesas da empresa " + empresaId, e);
		} finally {
			fechar(stmt);
		}

		// Empty list when the day has no matching entries.
		return rows;
	}

	/**
	 * Accepts null for a statement that was never prepared. It logs a failed close instead of
	 * throwing, so it does not replace an exception already leaving the try block.
	 */
	private void fechar(PreparedStatement stmt) {
		if (stmt == null)
			return;
		try {
			stmt.close();
		} catch (SQLException e) {
			log.error("", e);
		}
	}

}
