package com.nortatra.biomatrixscan.report

/**
 * Uma celula visual da pirâmide: a intersecção de uma coluna (faixa do
 * lado) com um patamar (linha). Geometria pura em frações 0..1 da caixa
 * do gráfico — sem dependência de plataforma.
 */
data class EnergyPyramidCell(
    val side: EnergyPyramidSide,
    /** Índice da faixa dentro do lado. */
    val binIndex: Int,
    /** Patamar dentro da coluna (0 = base). */
    val rowIndex: Int,
    /** Retângulo da célula em frações 0..1 (a borda direita da acumulação
     * termina na linha de fronteira x = 0.5). */
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
)
