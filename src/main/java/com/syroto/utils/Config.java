package com.syroto.utils;

/**
 * The type of SyrotoUtils.syrotoConfig; nothing reads one yet.
 */
public class Config {
}
