# Stand-in setup (run from /work/main as `bash stubs/setup.sh`): packages, MariaDB with stubs/schema.sql, certificate, trust store and hosts file in target/stubs/, and stubs/server.py on 127.0.0.1:443.
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/stubs
HOSTS="checkin.example www.checkin.example cycling.example www.cycling.example licencias.example updates.example localhost"

missing=""
for package in aapt android-framework-res mariadb-server python3-pymysql python3-nacl openssl; do
  dpkg-query -W -f='${Status}' "$package" 2>/dev/null | grep -q "ok installed" || missing="$missing $package"
done
if [ -n "$missing" ]; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get install -y $missing || { apt-get update && apt-get install -y $missing; }
fi

if ! mariadb-admin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null 2>&1 || (mysqld_safe >/dev/null 2>&1 &)
  for _ in $(seq 60); do mariadb-admin ping --silent >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb < stubs/schema.sql

mkdir -p $OUT
if [ ! -s $OUT/server.pem ] || [ ! -s $OUT/server.key ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=checkin.example" \
    -addext "subjectAltName=$(printf 'DNS:%s,' $HOSTS | sed 's/,$//')" \
    -keyout $OUT/server.key -out $OUT/server.pem 2>/dev/null
  rm -f $OUT/truststore.jks
fi
[ -s $OUT/truststore.jks ] || keytool -importcert -noprompt -alias stubs -file $OUT/server.pem \
  -keystore $OUT/truststore.jks -storetype JKS -storepass changeit >/dev/null
for host in $HOSTS; do echo "127.0.0.1 $host"; done > $OUT/hosts

answers() {
  curl -fsS -o /dev/null --max-time 5 --cacert $OUT/server.pem --resolve checkin.example:443:127.0.0.1 \
    https://checkin.example/pagina.html 2>/dev/null
}
if ! answers; then
  # A server left running with a certificate since removed (mvn clean) is replaced.
  old=$(ss -ltnpH 'sport = :443' | grep -o 'pid=[0-9]*' | head -1 | cut -d= -f2 || true)
  if [ -n "$old" ] && grep -q stubs/server.py /proc/$old/cmdline; then kill $old; sleep 1; fi
  nohup /usr/bin/python3 stubs/server.py $OUT/server.pem $OUT/server.key >> $OUT/server.log 2>&1 &
  for _ in $(seq 30); do answers && break; sleep 0.5; done
  answers || { echo "stubs/server.py did not answer; see $OUT/server.log" >&2; exit 1; }
fi
echo "Stand-ins ready: MariaDB (tienda, nube) and https://127.0.0.1:443 (hosts file $OUT/hosts, trust store $OUT/truststore.jks)"
