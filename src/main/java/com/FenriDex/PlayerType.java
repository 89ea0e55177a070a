package com.FenriDex;

/**
 * The player a station screen plays its entries with. The stations stream their entries, so STREAM
 * is the one player there is.
 */
public enum PlayerType
{
	STREAM
}
