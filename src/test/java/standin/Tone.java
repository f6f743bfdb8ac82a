package standin;

/**
 * Samples of a sine tone at 44100 Hz, for the microphone of the host stand-in.
 */
public class Tone {

    public static short[] of(double frequency, double amplitude, double seconds) {
        short[] samples = new short[(int) (44100 * seconds)];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (short) Math.round(amplitude * Math.sin(2 * Math.PI * frequency * i / 44100));
        }
        return samples;
    }
}
