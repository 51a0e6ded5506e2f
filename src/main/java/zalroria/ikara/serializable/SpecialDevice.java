/*
 * Per-device-model settings holding a time interval and a rate, both nullable.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class SpecialDevice implements Serializable{
	public String model;
	public Integer timeInterval;
	public Integer rate;
}
