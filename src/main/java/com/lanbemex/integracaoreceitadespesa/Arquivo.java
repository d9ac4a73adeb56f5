package com.lanbemex.integracaoreceitadespesa;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

/**
 * Gravacao dos arquivos de texto do BGM
 *
 */
public class Arquivo {

	/**
	 * Grava as linhas no arquivo, substituindo o conteudo anterior.
	 * Cada linha ja vem com o separador de linha.
	 */
	public static void GravaArquivo(String caminho, List<String> linhas) throws IOException {
		// The false flag truncates an existing file. FileWriter writes in the platform default
		// charset.
		BufferedWriter escritor = new BufferedWriter(new FileWriter(caminho, false));
		try {
			for (String linha : linhas) {
				// No separator is added here, so each entry must already end with one.
				escritor.write(linha);
			}
		} finally {
			// Closing in finally releases the file handle even when a write fails midway.
			escritor.close();
		}
	}

}
