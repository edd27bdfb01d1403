#!/bin/bash
# Starts what the tests and the example need: Debian's RabbitMQ broker (installed if missing) and
# the GoFlow server stand-in (GoFlowServerStub.java, seeded from src/main/assets/goflow.properties),
# then waits until both answer. A stand-in left running by an earlier start is replaced.
set -e
cd "$(dirname "$0")"
if ! command -v rabbitmq-server >/dev/null; then
  apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q rabbitmq-server
fi
if ! rabbitmqctl -q status >/dev/null 2>&1; then
  rabbitmq-server -detached
fi
for i in $(seq 60); do rabbitmqctl -q await_startup >/dev/null 2>&1 && break; sleep 2; done
rabbitmqctl -q await_startup

mvn -q -B package dependency:copy-dependencies -DoutputDirectory=target/lib
if [ -f target/stub.pid ]; then kill "$(cat target/stub.pid)" 2>/dev/null || true; sleep 1; fi
nohup java -cp "target/classes:target/lib/*" GoFlowServerStub ../src/main/assets/goflow.properties server.p12 \
  > target/stub.log 2>&1 &
echo $! > target/stub.pid
for i in $(seq 60); do
  grep -q "stand-in on" target/stub.log && { echo "broker and GoFlow stand-in up"; exit 0; }
  kill -0 "$(cat target/stub.pid)" 2>/dev/null || break
  sleep 1
done
cat target/stub.log
exit 1
