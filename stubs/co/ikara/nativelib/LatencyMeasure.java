// Stands in for LatencyMeasure of the ikara native audio library (co.ikara.nativelib). The app
// only declares a field of this type; DelayMeasurer does the measuring.
package co.ikara.nativelib;

public class LatencyMeasure {
}
