#!/bin/bash
# 启动本机ActiveMQ（Debian的activemq和libmqtt-client-java包），配置见同目录activemq.xml
BASE=${ACTIVEMQ_BASE:-/tmp/yos-activemq}
CONF=$(cd "$(dirname "$0")" && pwd)/activemq.xml
mkdir -p "$BASE/lib"
for jar in mqtt-client hawtdispatch hawtdispatch-transport; do
    ln -sf /usr/share/java/$jar.jar "$BASE/lib/$jar.jar"
done
nohup java -Dactivemq.home=/usr/share/activemq -Dactivemq.base="$BASE" -Dactivemq.data="$BASE/data" \
    -jar /usr/share/activemq/bin/activemq.jar start "xbean:file:$CONF" > "$BASE/activemq.log" 2>&1 &
for i in $(seq 1 60); do
    (echo > /dev/tcp/127.0.0.1/1884) 2>/dev/null && exit 0
    sleep 1
done
echo "ActiveMQ未能启动，见 $BASE/activemq.log" >&2
exit 1
