package com.talritia.nativejs.module.device;

import com.talritia.nativejs.module.NJModule;

/** 
  * JavaScript Device API
  */
public class NJDevice extends NJModule {
}
