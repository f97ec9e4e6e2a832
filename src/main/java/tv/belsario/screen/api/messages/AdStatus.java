/*
 * A video status that also carries an ad quartile number.
 */
package tv.belsario.screen.api.messages;

public class AdStatus extends VideoStatus {

    public int mQuartile;
}
