package com.dorravan;

/**
 * Portal answer that carries only APIError.
 */
public class clsCloseAccountResponse extends clsDorraVanResponse {
}
