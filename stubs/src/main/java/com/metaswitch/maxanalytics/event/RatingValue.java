// Stand-in for the maker's analytics library (com.metaswitch.maxanalytics):
// a rating sent with the app rating event.
package com.metaswitch.maxanalytics.event;

/**
 * A rating the user gave.
 */
public abstract class RatingValue
{
    private RatingValue()
    {
    }

    /**
     * @return the text sent in analytics events
     */
    abstract String value();

    /**
     * A score; 0 means the user gave none.
     */
    public static final class Score extends RatingValue
    {
        private final int score;

        public Score(int score)
        {
            this.score = score;
        }

        @Override
        String value()
        {
            return (score == 0) ? "Unset" : String.valueOf(score);
        }
    }
}
