/*
 * Gathers per-stage timing for UDP packet handling. update() takes each timestamp in a
 * UDPDelayStats sample, subtracts the sample's start and feeds the result to that stage's
 * OnlineStats, which keeps a running mean and standard deviation. toString() prints every stage.
 * Nothing is synchronized, so one thread should do all updates and reads.
 */
package com.zalnetra.control.firewall.base;

/**
 * A raw stats object with no synchronisation :-)
 */
public final class UDPDelayAnalysis
{
   /**
    * Counts the samples passed to update().
    */
   public long count = 0;
   
   private final OnlineStats processTUNDownUDP = new OnlineStats();
   private final OnlineStats allowSocketConnection = new OnlineStats();
   private final OnlineStats forwardToUDPSocket = new OnlineStats();
   private final OnlineStats gotSocket = new OnlineStats();
   private final OnlineStats createdSocket = new OnlineStats();
   private final OnlineStats incomingLock = new OnlineStats();
   private final OnlineStats writing = new OnlineStats();
   private final OnlineStats deepPacketInspection = new OnlineStats();
   private final OnlineStats deepPacketInspectionDone = new OnlineStats();
   private final OnlineStats checkBlocked = new OnlineStats();
   private final OnlineStats checksDone = new OnlineStats();
   private final OnlineStats writeDone = new OnlineStats();
   private final OnlineStats doneWriting = new OnlineStats();
   private final OnlineStats doneClosing = new OnlineStats();
   private final OnlineStats wakeNow = new OnlineStats();
   private final OnlineStats done = new OnlineStats();
   private final OnlineStats overall = new OnlineStats();

   /**
    * Every stage is measured from the same start, so the values are cumulative offsets, not the
    * length of each stage.
    */
   public void update(UDPDelayStats udpDelayStats)
   {
      count++;

      processTUNDownUDP.update(udpDelayStats.processTUNDownUDP - udpDelayStats.start);
      allowSocketConnection.update(udpDelayStats.allowSocketConnection - udpDelayStats.start);
      forwardToUDPSocket.update(udpDelayStats.forwardToUDPSocket - udpDelayStats.start);
      gotSocket.update(udpDelayStats.gotSocket - udpDelayStats.start);
      createdSocket.update(udpDelayStats.createdSocket - udpDelayStats.start);
      incomingLock.update(udpDelayStats.incomingLock - udpDelayStats.start);
      writing.update(udpDelayStats.writing - udpDelayStats.start);
      deepPacketInspection.update(udpDelayStats.deepPacketInspection - udpDelayStats.start);
      deepPacketInspectionDone.update(udpDelayStats.deepPacketInspectionDone - udpDelayStats.start);
      checkBlocked.update(udpDelayStats.checkBlocked - udpDelayStats.start);
      checksDone.update(udpDelayStats.checksDone - udpDelayStats.start);
      writeDone.update(udpDelayStats.writeDone - udpDelayStats.start);
      doneWriting.update(udpDelayStats.doneWriting - udpDelayStats.start);
      doneClosing.update(udpDelayStats.doneClosing - udpDelayStats.start);
      wakeNow.update(udpDelayStats.wakeNow - udpDelayStats.start);
      done.update(udpDelayStats.done - udpDelayStats.start);
      overall.update(udpDelayStats.done - udpDelayStats.start);
   }

   @Override
   public String toString()
   {
      return "UDPDelayAnalysis [processTUNDownUDP=" + processTUNDownUDP +
         ", allowSocketConnection=" + allowSocketConnection +
         ", forwardToUDPSocket=" + forwardToUDPSocket +
         ", gotSocket=" +
         gotSocket + ", createdSocket=" + createdSocket + ", incomingLock=" +
         incomingLock + ", writing=" + writing + ", deepPacketInspection=" +
         deepPacketInspection + ", deepPacketInspectionDone=" +
         deepPacketInspectionDone + ", checkBlocked=" + checkBlocked +
         ", checksDone=" + checksDone + ", writeDone=" + writeDone +
         ", doneWriting=" + doneWriting + ", doneClosing=" + doneClosing +
         ", wakeNow=" + wakeNow + ", done=" + done + ", overall=" + overall +
         "]";
   }



   /**
    * Running mean and variance by Welford's method, with no samples kept.
    */
   static final class OnlineStats
   {
      // Mean accumulates the mean of the entire dataset
      private double mean;

      // M2 aggregates the squared distance from the mean
      private double m2;

      // Count aggregates the number of samples seen so far
      private double count;

      /**
       * delta is taken against the old mean and delta2 against the new one, and their product adds
       * to m2. With samples 2 then 4, the mean goes 2 then 3 and m2 goes 0 then 2*1=2.
       */
      public void update(long value)
      {
         count += 1;
         double delta = value - mean;
         mean += delta / count;
         double delta2 = value - mean;
         m2 += delta * delta2;
      }

      /**
       * Divides by count, not count-1, so it gives the population deviation: sqrt(2/2)=1 for
       * samples 2 and 4. Before any update this is 0/0, which is NaN.
       */
      double getStandardDeviation()
      {
         return Math.sqrt(m2 / count);
      }

      @Override 
      public String toString()
      {
         return "[mean=" + mean + ", stddev=" + Math.sqrt(m2 / count) + "]";
      }
   }
}
