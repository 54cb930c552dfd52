package org.talvinor.core;

public final class R {

  private R() {
  }

}
