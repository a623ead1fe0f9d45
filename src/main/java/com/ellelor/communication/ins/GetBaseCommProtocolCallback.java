/*
 * Lets one instruction set hand its protocol object to another instruction set that works over the
 * same link.
 */
package com.ellelor.communication.ins;

import com.ellelor.communication.base.protocol.BaseCommProtocol;

/**
 * Implemented by an instruction set that lends its protocol to another one on the same link.
 */
public interface GetBaseCommProtocolCallback {

    BaseCommProtocol getBaseCommProtocol();
}
