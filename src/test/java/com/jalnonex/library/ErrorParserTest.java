/*
 * Checks that ErrorParser maps only status error values 0 to 8 and rejects values on either side
 * of that range as INVALID_ERROR_VALUE.
 */
package com.jalnonex.library;

import org.junit.Test;

import java.nio.ByteBuffer;

import static org.junit.Assert.assertEquals;

public class ErrorParserTest {

  private static ErrorCode parse(int errorValue) {
    try {
      // The 10-byte package holds short 3, int 0, then the error value as a big-endian int; when
      // parse throws nothing, the result counts as NO_ERROR.
      new ErrorParser().parse(ByteBuffer.allocate(10).putShort((short) 0x0003).putInt(0).putInt(errorValue).array());
      return ErrorCode.NO_ERROR;
    } catch (JalnonexError error) {
      return error.getErrorCode();
    }
  }

  @Test
  public void statusErrorValuesMapWithinZeroToEightOnly() {
    assertEquals(ErrorCode.NO_ERROR, parse(0));
    assertEquals(ErrorCode.REJECTED_EXTEND, parse(8));
    assertEquals(ErrorCode.INVALID_ERROR_VALUE, parse(9));
    assertEquals(ErrorCode.INVALID_ERROR_VALUE, parse(-1));
  }
}
