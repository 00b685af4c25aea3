/*
 * Callback contract for reporting failures; buffer creation is the only error type.
 */
package com.norberen.surface3dlite;

interface ErrorHandler {
  public enum ErrorType {
      BUFFER_CREATION_ERROR
  }

  void handleError(ErrorType type, String message);

}
