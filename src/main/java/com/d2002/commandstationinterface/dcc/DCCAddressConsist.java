package com.d2002.commandstationinterface.dcc;

/**
 * Consist address of a decoder, as reported by onDCCConsistAddressChange.
 */
public class DCCAddressConsist {
}
