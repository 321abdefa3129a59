/*
 * Stand-in for the iFlytek speech SDK's synthesizer (com.iflytek.cloud.SpeechSynthesizer, no
 * registry serves it); the app only declares a field of this type.
 */
package com.iflytek.cloud;

public class SpeechSynthesizer {
}
