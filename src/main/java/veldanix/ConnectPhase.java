/*
 * Connection steps, one per reply the connect handler awaits.
 */
package veldanix;

enum ConnectPhase {
    CONNECT,
    GET_NM_VERSION,
    GET_CAPABILITY,
    GET_IMC_INFO,
    GET_IMC_INFO2,
    DISCONNECT,
}
