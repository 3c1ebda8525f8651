// Stand-in for flutter_reactive_ble's mapping function: the same function type as functions.Mapper.
package com.signify.hue.flutterreactiveble.ble;

import functions.Mapper;

public interface h_2 extends Mapper {
}
