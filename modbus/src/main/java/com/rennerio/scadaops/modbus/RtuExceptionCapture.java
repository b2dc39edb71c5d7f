/*
 * Passes every transport call to the delegate unchanged, but while receiving it checks each
 * frame's PDU for a Modbus exception response, where the high bit of the function code is set, and
 * records the byte after it. Callers call reset before a request and read lastException
 * afterwards. All requests share a single slot.
 */
package com.rennerio.scadaops.modbus;

import com.digitalpetri.modbus.ModbusRtuFrame;
import com.digitalpetri.modbus.client.ModbusRtuClientTransport;

import java.nio.ByteBuffer;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/** Wraps the RTU transport to capture Modbus exception codes from received frames. */
final class RtuExceptionCapture implements ModbusRtuClientTransport {

  private final ModbusRtuClientTransport delegate;
  /**
   * Holds -1 until an exception frame arrives, and keeps that value until reset. volatile makes
   * the receive callback's write visible to other threads.
   */
  private volatile int lastException = -1;

  RtuExceptionCapture(ModbusRtuClientTransport delegate) {
    this.delegate = delegate;
  }

  void reset() {
    lastException = -1;
  }

  /** The last received exception code, {@code -1} when none. */
  int lastException() {
    return lastException;
  }

  @Override
  public CompletionStage<Void> connect() {
    return delegate.connect();
  }

  @Override
  public CompletionStage<Void> disconnect() {
    return delegate.disconnect();
  }

  @Override
  public boolean isConnected() {
    return delegate.isConnected();
  }

  @Override
  public CompletionStage<Void> send(ModbusRtuFrame frame) {
    return delegate.send(frame);
  }

  @Override
  public void receive(Consumer<ModbusRtuFrame> frameConsumer) {
    delegate.receive(frame -> {
      ByteBuffer pdu = frame.pdu();
      // Absolute get calls leave the buffer position alone, so the consumer receives the PDU
      // unread.
      int start = pdu.position();
      if (pdu.remaining() >= 2 && (pdu.get(start) & 0x80) != 0) {
        lastException = pdu.get(start + 1) & 0xFF;
      }
      // Exception frames are still forwarded, so normal response handling continues.
      frameConsumer.accept(frame);
    });
  }

  @Override
  public void resetFrameParser() {
    delegate.resetFrameParser();
  }
}
