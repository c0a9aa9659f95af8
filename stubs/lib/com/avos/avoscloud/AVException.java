// Plain stand-in for LeanCloud's AVException (never raised: saves here always succeed).
package com.avos.avoscloud;

public class AVException extends Exception {
}
