/**
 * Stand-in for the phone operator's billing, which is not rebuilt here. It answers unpaid; only
 * a test's own call to answerPaid makes it answer paid. Nothing in the game calls answerPaid.
 */
public final class ChannelCheck
{
  private static boolean paid = false;

  static void answerPaid(boolean value)
  {
    paid = value;
  }

  public static boolean requestPurchase(String channelId, int item)
  {
    return paid;
  }
}
