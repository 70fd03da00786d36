trigger AccountTrigger on Account (before insert) {
    AccountService.rate(Trigger.new);
}
