package com.dorravan;

/**
 * Portal answer that carries only APIError.
 */
public class clsBlockUserResponse extends clsDorraVanResponse {
}
